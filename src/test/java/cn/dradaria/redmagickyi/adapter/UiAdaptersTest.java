/*
 * Drives five RecyclerView adapters under Robolectric by creating and binding their view holders
 * directly against one FrameLayout parent, then asserting on the bound views. Every listener
 * appends a short tag to the shared clicks list, and the first test ends by comparing that whole
 * list, so its steps must run in the order written. The second test covers the playing-state
 * rules: repeat clicks on a playing voice row, progress sent to a row that is not playing, scene
 * progress that must not move backwards, and a listener that refuses a selection.
 */
package cn.dradaria.redmagickyi.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.dradaria.redmagickyi.model.DisplayState;
import cn.dradaria.redmagickyi.model.PlayRecord;
import cn.dradaria.redmagickyi.model.TaskInfo;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.viewholder.AudioViewHolder;
import cn.dradaria.redmagickyi.viewholder.DescribeViewHolder;
import cn.dradaria.redmagickyi.viewholder.LockedDescribeViewHolder;
import cn.dradaria.redmagickyi.viewholder.PlayingAudioViewHolder;
import cn.dradaria.redmagickyi.viewholder.SceneViewHolder;

@RunWith(RobolectricTestRunner.class)
public class UiAdaptersTest {

    /**
     * JUnit builds a new instance for each test method, so these fields, clicks included, start
     * fresh in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);
    /**
     * Tags such as "voice1" or "notice9@1" are appended in the order the callbacks fire.
     */
    private final List<String> clicks = new ArrayList<>();

    /**
     * Two records whose fourth argument is a length in seconds; the tests expect 1.5f to become a
     * progress maximum of 1500, so the adapters count in milliseconds.
     */
    private static List<PlayRecord> records() {
        List<PlayRecord> list = new ArrayList<>();
        list.add(new PlayRecord(1, 0, "Wave", 2.0f));
        list.add(new PlayRecord(2, 0, "Nod", 1.5f));
        return list;
    }

    @Test
    public void eachAdapterBindsItsItemsAndReportsClicks() {
        // Voices (action_item): a click starts the row, which then shows its progress.
        List<PlayRecord> actions = records();
        VoiceAdapter voices = new VoiceAdapter(context, actions);
        voices.setOnItemClickListener((v, position) -> clicks.add("voice" + position));
        AudioViewHolder action = voices.onCreateViewHolder(parent, 0);
        voices.onBindViewHolder(action, 1);
        assertEquals("Nod", action.text.getText().toString());
        // Record "Nod" is 1.5 s long, so the bar's maximum is 1.5 × 1000 = 1500.
        assertEquals(1500, action.progressBar.getMax());
        // Before any click the row is idle and its progress bar is hidden.
        assertEquals(View.GONE, action.progressBar.getVisibility());
        // The click marks row 1 as playing and records "voice1"; without it the progress on the
        // next line would be dropped, as the second test shows.
        action.itemView.performClick();
        voices.setProgress(1, 600, false);
        // The holder is bound again so that it shows the state the adapter now holds: selected,
        // with progress 600 and the sound icon visible.
        voices.onBindViewHolder(action, 1);
        assertTrue(action.itemView.isSelected());
        assertEquals(600, action.progressBar.getProgress());
        assertEquals(View.VISIBLE, action.soundIcon.getVisibility());

        // Voices (voice_item).
        VoiceAdapter2 voices2 = new VoiceAdapter2(context, records());
        voices2.setListener((v, position) -> clicks.add("voice2_" + position));
        // onCreateViewHolder returns a general holder type here, so the cast is needed to reach
        // the text view.
        PlayingAudioViewHolder voice = (PlayingAudioViewHolder) voices2.onCreateViewHolder(parent, 0);
        voices2.onBindViewHolder(voice, 0);
        assertEquals("Wave", voice.text.getText().toString());
        voice.itemView.performClick();

        // Scenes: the name, the switch and a click on a row that is not selected yet.
        List<DisplayState> sceneList = new ArrayList<>();
        sceneList.add(scene("Revive", true));
        sceneList.add(scene("Buff", false));
        SceneAdapter scenes = new SceneAdapter(context, sceneList);
        scenes.setListener(new SceneListener());
        SceneViewHolder row = scenes.onCreateViewHolder(parent, 0);
        scenes.onBindViewHolder(row, 1);
        assertEquals("Buff", row.sceneName.getText().toString());
        assertFalse(row.sceneCheckBox.isChecked());
        // Checking the switch reports "checked1" through onItemCheckedChanged and sets the scene's
        // enabled flag in the list.
        row.sceneCheckBox.setChecked(true);
        assertTrue(sceneList.get(1).isEnabled());
        // Row 1 is not yet visible, that is not selected, so the click goes to onItemClick
        // ("scene1") and then makes the row visible.
        row.itemView.performClick();
        assertTrue(sceneList.get(1).isVisible());

        // Stories: tasks above the limit become locked placeholders.
        StoryAdapter stories = new StoryAdapter(context);
        // With a limit of 2, the tasks with priority 1 and 2 stay open and priority 3 becomes a
        // locked placeholder; all three still count as items.
        stories.setStories(List.of(task("Met", 1), task("Talked", 2), task("Secret", 3)), 2);
        assertEquals(3, stories.getItemCount());
        RecyclerView.ViewHolder open = stories.onCreateViewHolder(parent, stories.getItemViewType(0));
        RecyclerView.ViewHolder locked = stories.onCreateViewHolder(parent, stories.getItemViewType(2));
        assertFalse(open instanceof LockedDescribeViewHolder);
        assertTrue(locked instanceof LockedDescribeViewHolder);
        stories.onBindViewHolder(locked, 2);
        // The locked text is built from the task's priority, here 3.
        assertEquals("Unlocks at level 3", ((DescribeViewHolder) locked).describeText.getText().toString());

        // Notices: only those with a thumbnail, endless when there are several.
        List<NoticeBean> noticeList = new ArrayList<>();
        noticeList.add(notice(7, "/tmp/7.png"));
        // A notice with an empty thumbnail is left out, so two of the three remain.
        noticeList.add(notice(8, ""));
        noticeList.add(notice(9, "/tmp/9.png"));
        NoticeAdapter notices = new NoticeAdapter(context, noticeList);
        notices.setOnNoticeClickListener((v, bean, position) -> clicks.add("notice" + bean.getId() + "@" + position));
        assertEquals(2, notices.getNoticeCount());
        // With more than one notice the adapter reports Integer.MAX_VALUE items, so the banner can
        // scroll without end.
        assertEquals(Integer.MAX_VALUE, notices.getItemCount());
        RecyclerView.ViewHolder banner = notices.onCreateViewHolder(parent, 0);
        // Position 5 wraps to 5 % 2 = 1, the second notice with a thumbnail, id 9; the click then
        // reports that id and the wrapped position as "notice9@1".
        notices.onBindViewHolder(banner, 5);
        banner.itemView.performClick();

        // The full order of callbacks across all five adapters.
        assertEquals(List.of("voice1", "voice2_0", "checked1", "scene1", "notice9@1"), clicks);
    }

    @Test
    public void playingRowsIgnoreClicksUntilDoneAndProgressOnlyMovesForward() {
        List<PlayRecord> actions = records();
        VoiceAdapter voices = new VoiceAdapter(context, actions);
        voices.setOnItemClickListener((v, position) -> clicks.add("voice" + position));
        AudioViewHolder first = voices.onCreateViewHolder(parent, 0);
        voices.onBindViewHolder(first, 0);
        // The first click starts row 0; the second arrives while it plays and is ignored, so only
        // one "voice0" is recorded.
        first.itemView.performClick();
        first.itemView.performClick();
        assertEquals(List.of("voice0"), clicks);
        // Progress for a row that is not playing is dropped.
        voices.setProgress(1, 900, false);
        assertEquals(0, actions.get(1).getScore());
        // Once played to its end the row shows idle again and can be restarted.
        voices.setProgress(0, 2000, false);
        voices.onBindViewHolder(first, 0);
        assertEquals(View.GONE, first.progressBar.getVisibility());
        first.itemView.performClick();
        assertEquals(List.of("voice0", "voice0"), clicks);
        // After the restart the record's score reads 0 again.
        assertEquals(0, actions.get(0).getScore());

        List<DisplayState> sceneList = new ArrayList<>();
        sceneList.add(scene("Revive", true));
        // Making the scene visible marks it as the selected row, which the progress updates and
        // the refused click below both rely on.
        sceneList.get(0).setVisible(true);
        SceneAdapter scenes = new SceneAdapter(context, sceneList);
        scenes.updateProgress(0, 40, false);
        // 30 is below the stored 40, so it is dropped and the width stays 40.
        scenes.updateProgress(0, 30, false);
        assertEquals(40, sceneList.get(0).getWidth());
        // A click on the selected row needs the listener's consent.
        SceneListener refusing = new SceneListener();
        refusing.consent = false;
        scenes.setListener(refusing);
        SceneViewHolder row = scenes.onCreateViewHolder(parent, 0);
        scenes.onBindViewHolder(row, 0);
        // The listener refuses the select request, so onItemClick is never called: the list gains
        // "checked0" but no "scene0".
        row.itemView.performClick();
        assertEquals(List.of("voice0", "voice0", "checked0"), clicks);
        // The refused click leaves the stored progress width unchanged.
        assertEquals(40, sceneList.get(0).getWidth());
    }

    /**
     * Test listener for SceneAdapter: it records item clicks and only checked-on changes, and its
     * consent field decides what onItemSelectRequest answers.
     */
    private class SceneListener implements SceneAdapter.OnSceneItemListener {
        boolean consent = true;

        @Override
        public boolean isBlinkSuppressed() {
            return false;
        }

        @Override
        public boolean onItemSelectRequest(View view, List<DisplayState> scenes, int position, boolean checked) {
            return consent;
        }

        @Override
        public void onItemClick(View view, List<DisplayState> scenes, int position, boolean checked) {
            clicks.add("scene" + position);
        }

        @Override
        public boolean onItemTouch(View v, List<DisplayState> scenes, int position, MotionEvent event) {
            return false;
        }

        @Override
        public void onItemCheckedChanged(View view, List<DisplayState> scenes, int position, boolean checked) {
            // Unchecking adds no tag, so the expected lists contain only switches turned on.
            if (checked) {
                clicks.add("checked" + position);
            }
        }
    }

    /**
     * Builds a scene with the given key and enabled flag and a height of 100; the visible flag is
     * left as the bean sets it.
     */
    private static DisplayState scene(String key, boolean enabled) {
        DisplayState state = new DisplayState();
        state.setKey(key);
        state.setEnabled(enabled);
        state.setHeight(100);
        return state;
    }

    private static TaskInfo task(String name, int priority) {
        TaskInfo info = new TaskInfo();
        info.setName(name);
        info.setPriority(priority);
        return info;
    }

    private static NoticeBean notice(int id, String thumb) {
        // Builds a notice whose title is "t" plus its id; the eighth argument is the thumbnail
        // path the notice adapter filters on.
        return new NoticeBean(id, 1, "t" + id, "c", "p", 0L, 0L, thumb, "");
    }
}
