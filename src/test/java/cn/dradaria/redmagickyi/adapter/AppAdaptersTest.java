/*
 * Fills each of five adapters with a short list and creates a holder under a bare FrameLayout.
 * Rows are then bound and their views clicked, and the test checks text, visibility, selection and
 * the changes made to the models. Every listener appends a tagged string to one shared events
 * list, so the final assertion checks which callbacks fired and in what order across all the
 * adapters. The second test binds one holder to two items in turn and checks that the rebind
 * leaves the first item untouched.
 */
package cn.dradaria.redmagickyi.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.redmagickyi.model.AppEntry;
import cn.dradaria.redmagickyi.model.GamePluginState;
import cn.dradaria.redmagickyi.model.GameStatus;
import cn.dradaria.redmagickyi.model.NotificationSettings;
import cn.dradaria.redmagickyi.network.bean.EmailBean;
import cn.dradaria.redmagickyi.viewholder.FunctionViewHolder;
import cn.dradaria.redmagickyi.viewholder.GameItemViewHolder;
import cn.dradaria.redmagickyi.viewholder.GameListViewHolder;
import cn.dradaria.redmagickyi.viewholder.MailViewHolder;
import cn.dradaria.redmagickyi.viewholder.PolygonViewHolder;

/** The adapters whose rows use the application's title font. */
@RunWith(RobolectricTestRunner.class)
public class AppAdaptersTest {

    /**
     * The application context lets rows inflate with the app's own resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used only as the parent argument of onCreateViewHolder.
     */
    private final FrameLayout parent = new FrameLayout(context);
    /**
     * One log for every adapter's callbacks; its exact content and order are what the final
     * assertion checks.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void adaptersBindTheirRowsAndReportClicks() {
        // Backgrounds: the one in use is labelled and selected.
        List<GameStatus> backgrounds = new ArrayList<>();
        backgrounds.add(background("Beach", false));
        backgrounds.add(background("Night", true));
        BackgroundAdapter bgAdapter = new BackgroundAdapter(context, backgrounds);
        bgAdapter.setOnItemClickListener((v, position) -> events.add("bg" + position));
        // Night, the second item, is the only one set running, so position 1 is expected to be in
        // use.
        assertEquals(1, bgAdapter.findInUsePosition());
        PolygonViewHolder bg = bgAdapter.onCreateViewHolder(parent, 0);
        bgAdapter.onBindViewHolder(bg, 1);
        assertEquals("In use", bg.text.getText().toString());
        assertTrue(bg.itemView.isSelected());
        // The holder was last bound to position 1, so the click logs "bg1". Rebinding the same
        // holder to position 0 then shows that the label and selection are replaced, not left over
        // from the in-use row.
        bg.itemLayout.performClick();
        bgAdapter.onBindViewHolder(bg, 0);
        assertEquals("Beach", bg.text.getText().toString());
        assertFalse(bg.itemView.isSelected());

        // Mails: the selected one and read ones show no unread dot.
        List<EmailBean> mails = new ArrayList<>();
        mails.add(new EmailBean(1, "Hello", "a", "c", "t", 0, "", "", "", 0L));
        mails.add(new EmailBean(2, "News", "a", "c", "t", 0, "", "", "", 0L));
        EmailAdapter mailAdapter = new EmailAdapter(context, mails);
        mailAdapter.setListener((v, position) -> events.add("mail" + position));
        MailViewHolder mail = mailAdapter.onCreateViewHolder(parent, 0);
        mailAdapter.onBindViewHolder(mail, 1);
        assertEquals("News", mail.titleView.getText().toString());
        // A new mail starts unread, so its dot shows. Clicking selects it, and rebinding the
        // selected row hides the dot.
        assertEquals(View.VISIBLE, mail.unreadDot.getVisibility());
        mail.itemView.performClick();
        assertEquals(1, mailAdapter.getSelectedPosition());
        mailAdapter.onBindViewHolder(mail, 1);
        assertEquals(View.GONE, mail.unreadDot.getVisibility());
        // Turning off select-first clears the selection, reported as -1.
        mailAdapter.setSelectFirst(false);
        assertEquals(-1, mailAdapter.getSelectedPosition());

        // Broadcast games: switch and row click.
        List<GamePluginState> games = new ArrayList<>();
        games.add(game("Lolm", false));
        GameAdapter gameAdapter = new GameAdapter(context, games);
        gameAdapter.setListener(new GameAdapter.OnGameItemListener() {
            @Override
            public void onItemClick(View view, int position, boolean check) {
                events.add("game" + position + check);
            }

            @Override
            public void onItemCheckedChanged(View view, int position, boolean checked) {
                events.add("gameSwitch" + position + checked);
            }

            @Override
            public boolean onItemTouch(View v, int position, MotionEvent event) {
                return false;
            }
        });
        GameItemViewHolder gameRow = (GameItemViewHolder) gameAdapter.onCreateViewHolder(parent, 0);
        gameAdapter.onBindViewHolder(gameRow, 0);
        assertEquals("Lolm", gameRow.gameName.getText().toString());
        // The switch is clicked before the row, so "gameSwitch0true" comes before "game0true" in
        // the log; the row click reports the checked state the switch has just set.
        gameRow.gameCheckBox.performClick();
        gameRow.itemView.performClick();
        assertTrue(games.get(0).isVisible());

        // Aid games: single choice by pin.
        List<NotificationSettings> aids = new ArrayList<>();
        aids.add(aid("King"));
        aids.add(aid("Peace"));
        GameAdapter2 aidAdapter = new GameAdapter2(context, aids);
        aidAdapter.setListener(new GameAdapter2.GameItemListener() {
            @Override
            public void onItemSelected(View v, int position, boolean isChecked) {
                events.add("aid" + position);
            }

            @Override
            public void onItemChecked(View v, int position, boolean isChecked) {
                events.add("aidSwitch" + position + isChecked);
            }

            @Override
            public boolean onItemTouch(View v, int position, MotionEvent event) {
                return false;
            }

            @Override
            public boolean onItemClick(View v, int position, boolean isChecked) {
                return false;
            }
        });
        GameListViewHolder aidRow = (GameListViewHolder) aidAdapter.onCreateViewHolder(parent, 0);
        aidAdapter.onBindViewHolder(aidRow, 1);
        assertEquals("Peace", aidRow.gameName.getText().toString());
        // Clicking an unpinned row pins it and logs "aid1" once. The second click adds nothing,
        // which the final list confirms.
        aidRow.itemView.performClick();
        assertTrue(aids.get(1).isPinned());
        // A click on the pinned row asks the listener, which declines here.
        aidRow.itemView.performClick();

        // Tech centre: type 2 has no switch; a click on the row and on the preview icon report.
        List<AppEntry> techs = new ArrayList<>();
        // The constructor argument is the entry type. Type 0 with a category gets both the switch
        // and the preview icon, unlike the type 2 entry below.
        AppEntry charge = new AppEntry(0);
        charge.setLabel("Charge");
        charge.setCategory("power");
        techs.add(charge);
        AppEntry web = new AppEntry(2);
        web.setLabel("Web");
        techs.add(web);
        TechAdapter techAdapter = new TechAdapter(context, techs);
        techAdapter.setListener(new TechAdapter.TechItemListener() {
            @Override
            public boolean onItemTouch(View v, int type, MotionEvent event, int position) {
                return false;
            }

            @Override
            public void onItemChecked(CompoundButton buttonView, int position, boolean isChecked) {
                events.add("techSwitch" + position + isChecked);
            }

            @Override
            public void onItemClick(View v, int position) {
                events.add("tech" + position);
            }
        });
        FunctionViewHolder tech = (FunctionViewHolder) techAdapter.onCreateViewHolder(parent, 0);
        techAdapter.onBindViewHolder(tech, 0);
        assertEquals("Charge", tech.title.getText().toString());
        assertEquals(View.VISIBLE, tech.enableCheckBox.getVisibility());
        // The switch logs "techSwitch0true" and the preview icon logs "tech0", so a preview-icon
        // click reaches onItemClick.
        tech.enableCheckBox.performClick();
        tech.previewIcon.performClick();
        // A separate holder for the type 2 row, so its visibility checks do not depend on
        // rebinding the charge row's holder.
        FunctionViewHolder webRow = (FunctionViewHolder) techAdapter.onCreateViewHolder(parent, 0);
        techAdapter.onBindViewHolder(webRow, 1);
        assertEquals(View.GONE, webRow.enableCheckBox.getVisibility());
        // Without a category the row is not clickable and shows no preview icon.
        assertEquals(View.GONE, webRow.previewIcon.getVisibility());

        // An exact list, so an extra callback, such as one from the aid click the listener
        // declines, would fail the test.
        assertEquals(List.of("bg1", "mail1", "gameSwitch0true", "game0true", "aid1",
                "techSwitch0true", "tech0"), events);
    }

    @Test
    public void aRecycledTechRowLeavesThePreviousItemAlone() {
        List<AppEntry> techs = new ArrayList<>();
        techs.add(new AppEntry(0));
        techs.add(new AppEntry(1));
        // Item 0 starts selected. Binding the same holder to item 0 and then to item 1 must leave
        // item 0 selected and show item 1 as unchecked, which means the rebind did not feed a
        // checkbox change back into item 0.
        techs.get(0).setSelected(true);
        TechAdapter techAdapter = new TechAdapter(context, techs);
        FunctionViewHolder row = (FunctionViewHolder) techAdapter.onCreateViewHolder(parent, 0);
        techAdapter.onBindViewHolder(row, 0);
        techAdapter.onBindViewHolder(row, 1);
        assertTrue(techs.get(0).isSelected());
        assertFalse(row.enableCheckBox.isChecked());
    }

    /**
     * "In use" is stored as GameStatus's running flag, which is what makes findInUsePosition
     * return 1 for the list above.
     */
    private static GameStatus background(String name, boolean inUse) {
        GameStatus status = new GameStatus();
        status.setGameName(name);
        status.setRunning(inUse);
        return status;
    }

    /**
     * The checked flag sets the game's starting switch state; the test passes false, so the first
     * switch click logs true.
     */
    private static GamePluginState game(String name, boolean checked) {
        GamePluginState state = new GamePluginState();
        state.setGame(name);
        state.setChecked(checked);
        return state;
    }

    private static NotificationSettings aid(String name) {
        NotificationSettings settings = new NotificationSettings();
        settings.setName(name);
        return settings;
    }
}
