/*
 * Builds the content of a dialog window from stored settings. The setters and AlertParams.apply
 * only record title, message, icon, buttons, list and custom views in fields; installContent then
 * inflates the layout into the window and setupPanels wires each panel from those fields in a
 * fixed order, so most settings must be made before installContent. setTitle, setMessage, setIcon
 * and setIconId also update their views if installContent has already found them. A button click
 * copies that button's stored Message and sends it, then posts a dismiss message to ButtonHandler,
 * which calls the listener or dismisses the dialog.
 */
package cn.dradaria.redmagickyi.commonui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.ReflectUtil;

public class AlertController {
	private final Context context;
	private final DialogInterface dialog;
	private final Window window;
	private CharSequence title;
	private CharSequence message;
	private ListView listView;
	private View customView;
	/**
	 * True only after setCustomViewWithPadding; setCustomView and setCustomViewLayout clear it, so
	 * the four padding fields below are applied only for a view given with padding.
	 */
	private boolean hasCustomPadding = false;
	private int customPaddingLeft;
	private int customPaddingTop;
	private int customPaddingRight;
	private int customPaddingBottom;
	/**
	 * button1 is the positive button, button2 the negative and button3 the neutral one, matching
	 * the cases in setButton; each text decides visibility and each Message is the click template.
	 */
	private Button button1;
	private CharSequence button1Text;
	private int button1TextColor;
	private Message button1Message;
	private Button button2;
	private CharSequence button2Text;
	private int button2TextColor;
	private Message button2Message;
	private Button button3;
	private CharSequence button3Text;
	private int button3TextColor;
	private Message button3Message;
	private ScrollView scrollView;
	/**
	 * iconId and icon exclude each other: setIcon clears iconId and setIconId clears icon, and
	 * setupTitle checks iconId first.
	 */
	private int iconId = 0;
	private Drawable icon;
	private ImageView iconView;
	private TextView titleView;
	private TextView choiceTitleView;
	private boolean isSingleChoice;
	private boolean isMultiChoice;
	private TextView messageView;
    private View customTitleView;
    private int layoutId;
    private int alternateLayoutId;
    private int listLayoutId;
    private int multiChoiceLayoutId;
    private int singleChoiceLayoutId;
    private int listItemLayoutId;
    private int customLayoutId;
    /**
     * Package-visible handle on the nubia_animPanel view, looked up in setupPanels; it stays null
     * before installContent.
     */
    View animPanel;
    /**
     * Index of the preselected list row; -1 means none, and setupListAndBackground only checks
     * rows above -1.
     */
    private int checkedItem = -1;
    private ListAdapter listAdapter;
    private boolean useCustomListBackground;
    private boolean showTitleDivider;
    /**
     * -1 means unset; setupWindowInsets and AlertParams.apply only pass values from 0 to 1
     * inclusive on to the panel.
     */
    private float maxHeightRatio = -1;
    private int panelPaddingLeft;
    private int panelPaddingTop;
    private int panelPaddingRight;
    private int panelPaddingBottom;
    private int layoutMode = 0;
    private int button2Background;
    private int button3Background;
    private int button1Background;
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Message m = null;
            // The clicked view is matched by identity against the three buttons, and a message is
            // sent only when that button has one.
            if ((v == AlertController.this.button1)
                    && (AlertController.this.button1Message != null)) {
                // Message.obtain makes a copy, so the stored template is never sent itself and can
                // be sent again on every later click.
                m = Message.obtain(AlertController.this.button1Message);
            } else if ((v == AlertController.this.button2)
                    && (AlertController.this.button2Message != null)) {
                m = Message.obtain(AlertController.this.button2Message);
            } else if ((v == AlertController.this.button3)
                    && (AlertController.this.button3Message != null)) {
                m = Message.obtain(AlertController.this.button3Message);
            }
            if (m != null) {
                m.sendToTarget();
            }

            // Posted on every click, with or without a listener, so any of these buttons dismisses
            // the dialog. When setButton built the click message, it targets this same handler and
            // was queued first, so the listener runs before the dismiss.
            AlertController.this.eventHandler
                    .obtainMessage(1, AlertController.this.dialog)
                    .sendToTarget();
        }
    };
   /**
    * A ButtonHandler made in the constructor; it receives both the click messages built by
    * setButton and the dismiss message.
    */
   private final Handler eventHandler;

   /**
    * Lists the visible panels from top to bottom (title, content, custom, buttons) in up to four
    * slots and gives each the transparent dialog background. It then attaches the list adapter
    * stored by AlertParams.createListView, which is only possible now that setupContent has placed
    * the list in the layout.
    */
   private void setupListAndBackground(View topPanel, View contentPanel, View customPanel, View buttonPanel, boolean hasTitle, boolean hasCustomPanel, boolean hasButtonPanel) {
       View[] views = new View[4];
       boolean[] hasListAndBackgrounds = new boolean[4];
       int itemIndex = 0;
	           
       if (hasTitle) {
    	   views[itemIndex] = topPanel;
    	   hasListAndBackgrounds[itemIndex] = false;
    	   itemIndex++;
       }
       
       // The content slot always uses an index, but holds null when setupContent hid the panel, so
       // the loop skips it.
       views[itemIndex] = (contentPanel.getVisibility() == View.GONE) ? null : contentPanel;
       hasListAndBackgrounds[itemIndex] = listView != null;
       itemIndex++;
       
       if (hasCustomPanel) {
    	   views[itemIndex] = customPanel;
    	   hasListAndBackgrounds[itemIndex] = useCustomListBackground;
    	   itemIndex++;        	   
       }
       
       if (hasButtonPanel) {
           views[itemIndex] = buttonPanel;
           hasListAndBackgrounds[itemIndex] = true;
       }
       
       View previousView = null;
       // Each panel is painted when the loop reaches the next one, and the last after the loop.
       // Example: title, content and buttons give [top, content, buttons, null]; top and content
       // are painted in the loop and buttons after it.
       for (int i = 0; i < views.length; i++) {
    	   View currentView = views[i];
           if (currentView == null) {
               continue;
           }
           if (previousView != null) {
        	   previousView.setBackgroundResource(R.drawable.nubia_dialog_background_transparent);
           }
           
           boolean hasList = hasListAndBackgrounds[i];
           previousView = currentView;
       }
       
      if (previousView != null) {
    	  previousView.setBackgroundResource(R.drawable.nubia_dialog_background_transparent);
       }
      
        if ((listView != null) && (listAdapter != null)) {
        	listView.setAdapter(listAdapter);

        	listView.setDivider(null);
        	
            // setItemChecked only has an effect when createListView set a choice mode;
            // setSelection scrolls the preselected row into view.
            if (checkedItem > -1) {
            	listView.setItemChecked(checkedItem, true);
            	listView.setSelection(checkedItem);
            }
        }
    }

    /**
     * Measured heights stay 0 until the views are laid out. While either panel is still
     * unmeasured, the divider between title and content follows showTitleDivider.
     */
    private void updateTitleDivider(ViewGroup vg, ViewGroup contentLayout) {
        if ((vg.getHeight() == 0) || (contentLayout.getHeight() == 0)) {
            View v = window.findViewById(R.id.nubia_title_content_divider);
            if (v != null)
            	v.setVisibility(showTitleDivider ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Centres a lone button with fixed width and equal side margins, taking both values from the
     * center-layout or normal dimension set as isCenterLayout decides.
     */
    private void setupSingleButton(Button centerButton) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)centerButton.getLayoutParams();
        params.gravity = Gravity.CENTER_VERTICAL;
        int width;
        int margin;
        if (isCenterLayout()) {
            width = context.getResources().getDimensionPixelSize(R.dimen.nubia_center_alert_dialog_button_width_1);
            margin = context.getResources().getDimensionPixelSize(R.dimen.nubia_center_alert_dialog_button_horizontal_margin);
        } else {
            width = context.getResources().getDimensionPixelSize(R.dimen.nubia_alert_dialog_button_width_1);
            margin = context.getResources().getDimensionPixelSize(R.dimen.nubia_alert_dialog_button_horizontal_margin_1);
        }
        params.width = width;
        params.setMargins(margin, 0, margin, 0);
        centerButton.setLayoutParams(params);
    }

    /**
     * Gives two buttons the same width. The center layout puts margins on the outer edges only.
     * The normal layout splits the margin to form the gap: with a margin of 20 px the left button
     * gets 20/10 and the right 10/20, leaving 20 px between them.
     */
    private void setupTwoButtons(Button leftButton, Button rightButton) {
    	
    	
        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams)leftButton.getLayoutParams();
        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams)rightButton.getLayoutParams();
        leftParams.gravity = Gravity.CENTER_VERTICAL;
        rightParams.gravity = Gravity.CENTER_VERTICAL;
        
        int width;
        int margin;
        int unitMargin;
        if (isCenterLayout()) {
        	width = context.getResources().getDimensionPixelSize(R.dimen.nubia_center_alert_dialog_button_width_2);
            margin = context.getResources().getDimensionPixelSize(R.dimen.nubia_center_alert_dialog_button_horizontal_margin);;
            leftParams.setMargins(margin, 0, 0, 0);
            rightParams.setMargins(0, 0, margin, 0);
        } else {
        	width = context.getResources().getDimensionPixelSize(R.dimen.nubia_alert_dialog_button_width_2);
            margin = context.getResources().getDimensionPixelSize(R.dimen.nubia_alert_dialog_button_horizontal_margin_2);
            // Integer division: an odd margin of 15 px gives 7 px on each inner side, so the gap
            // is 14 px.
            unitMargin = margin / 2;
            
            leftParams.setMargins(margin, 0, unitMargin, 0);
            rightParams.setMargins(unitMargin, 0, margin, 0);
        }
        
        leftParams.width = width;
        rightParams.width = width;
        leftButton.setLayoutParams(leftParams);
        rightButton.setLayoutParams(rightParams);
    }
    
	/**
	 * Adjusts spacing after the panels are set up. It hides the button background area when there
	 * are no buttons, and for the built-in title it sets vertical margins from which of title,
	 * message and custom view are present.
	 */
	private void setupMessageSpacing(boolean hasButton, boolean hasCustom, ViewGroup topPanel, ViewGroup contentPanel) {
		
		if (!hasButton) {
			View buttonArea = window.findViewById(R.id.nubia_button_bg);
			if (buttonArea != null)
				buttonArea.setVisibility(View.GONE);
		}
		
		if (customTitleView == null) {
			if (!TextUtils.isEmpty(title)) {
                // Center layout with a title but no message, list or custom view: equal top and
                // bottom margins on the title panel. -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                if ((isCenterLayout()) && (contentPanel != null) && (contentPanel.getVisibility() == View.GONE) && (!hasCustom)) {
                	
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    int verMargin = context.getResources().getDimensionPixelOffset(R.dimen.nubia_center_alert_dialog_message_vertical_margin_bottom);;
                    params.setMargins(0, verMargin, 0, verMargin);
                    topPanel.setLayoutParams(params);
                } 	    
			} else {		
                // No title: the center layout puts a top margin on a non-empty message, and the
                // normal layout puts its no-title top margin on any visible content panel.
                if ((isCenterLayout()) && (!TextUtils.isEmpty(message))) {
                	
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    int verMargin = context.getResources().getDimensionPixelOffset(R.dimen.nubia_center_alert_dialog_message_vertical_margin_bottom);
                    params.setMargins(0, verMargin, 0, 0);
                    contentPanel.setLayoutParams(params);
                } else if (!isCenterLayout() && contentPanel != null && contentPanel.getVisibility() != View.GONE) {
                	
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    int topMargin = context.getResources().getDimensionPixelOffset(R.dimen.nubia_alert_dialog_context_notitle_margin_top);;
                    params.setMargins(0, topMargin, 0, 0);
                    contentPanel.setLayoutParams(params);
                } 
                    
            	// Without a title, the divider under the title area is shown only when
            	// showTitleDivider asks for it.
            	View v = window.findViewById(R.id.nubia_title_content_divider);
                if (v != null)
                v.setVisibility(showTitleDivider ? View.VISIBLE : View.GONE);
			}
		}
	}
		
	/**
	 * Searches depth-first, visiting children from last to first, and returns true at the first
	 * view that reports itself as a text editor; a leaf view that is not an editor gives false.
	 */
	static boolean containsTextEditor(View view) {
	    if (view.onCheckIsTextEditor()) {
	        return true;
	    }
	    if (!(view instanceof ViewGroup)) {
	        return false;
	    }
	    ViewGroup localViewGroup = (ViewGroup) view;
	    int count = localViewGroup.getChildCount();
	    while (count > 0) {
	        count--;
	        if (containsTextEditor(localViewGroup.getChildAt(count))) {
	            return true;
	        }
	    }
	    return false;
	  }
	
		/**
		 * Fills the title area and returns whether a title panel is shown. A custom title always
		 * counts as a title; otherwise only a non-empty title does.
		 */
		private boolean setupTitle(ViewGroup topPanel)
	    {
	      boolean hasTitle = true;
	      if (customTitleView != null)
	      {
	        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
	        // The custom title is inserted first in the top panel, at full width and wrapped
	        // height, and replaces the built-in title template.
	        topPanel.addView(customTitleView, 0, params);
	        
	        window.findViewById(R.id.title_template).setVisibility(View.GONE);
	      }
	      else
	      {
	        iconView = ((ImageView)window.findViewById(R.id.icon));
	        if (!TextUtils.isEmpty(title))
	        {
	          titleView = ((TextView)window.findViewById(R.id.alertTitle));
	          if (titleView != null) {
	            titleView.setText(title);
	          }
	          choiceTitleView = ((TextView)window.findViewById(R.id.alertChoiceTitle));
	          if (choiceTitleView != null)
	        	  choiceTitleView.setText(title);
	          // Dialogs with a list or a choice mode show the title through choiceTitleView with
	          // its own vertical margins; plain dialogs use titleView.
	          if ((listAdapter != null) || (isSingleChoice) || (isMultiChoice))
	          {
	            if (titleView != null)
	            	titleView.setVisibility(View.GONE);
	            if (choiceTitleView != null)
		              choiceTitleView.setVisibility(View.VISIBLE);
	            
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
	            int verMarginTop = this.context.getResources().getDimensionPixelOffset(R.dimen.nubia_alert_dialog_title_choice_vertical_margin_top);
	            int verMarginBottom = this.context.getResources().getDimensionPixelOffset(R.dimen.nubia_alert_dialog_title_choice_vertical_margin_bottom);
	            Log.i("AlertController", "setupTitle: verMarginTop = " + verMarginTop + ", verMarginBottom = " + verMarginBottom);
	            params.setMargins(0, verMarginTop, 0, verMarginBottom);
	            topPanel.setLayoutParams(params);
	          }
	          else
	          {
	            if (choiceTitleView != null)
	              choiceTitleView.setVisibility(View.GONE);
	            if (titleView != null) {
		              titleView.setVisibility(View.VISIBLE);
	            }
	          }
	          // A resource id wins over a drawable. With neither, the visible title text takes the
	          // icon view's padding so its position is kept, and the icon view is then hidden.
	          if (iconId != 0)
	          {
	            iconView.setImageResource(iconId);
	          }
	          else if (icon != null)
	          {
	            iconView.setImageDrawable(icon);
	          }
	          else
	          {
		          // Visibility 0 is View.VISIBLE.
		          if ((titleView != null) && (titleView.getVisibility() == 0))
		          {
		            titleView.setPadding(iconView.getPaddingLeft(), iconView.getPaddingTop(), iconView.getPaddingRight(), iconView.getPaddingBottom());
		          }
		          else if ((choiceTitleView != null) && (choiceTitleView.getVisibility() == View.VISIBLE)) {
		              choiceTitleView.setPadding(iconView.getPaddingLeft(), iconView.getPaddingTop(), iconView.getPaddingRight(), iconView.getPaddingBottom());
		            }
	            iconView.setVisibility(View.GONE);
	          }
	        }
	        else
	        {
	          // With neither a custom nor a non-empty title, the template, icon and whole top
	          // panel are hidden; returning false makes setupListAndBackground leave the top panel
	          // out.
	          window.findViewById(R.id.title_template).setVisibility(View.GONE);
	          iconView.setVisibility(View.GONE);
	          topPanel.setVisibility(View.GONE);
	          hasTitle = false;
	        }
	      }
	      return hasTitle;
	    }
	    
	    /**
	     * Fills the message area or swaps it for the list. Only a null message counts as absent
	     * here, while title checks use TextUtils.isEmpty. scrollView is stored even when the
	     * message view is missing, and onKeyDown and onKeyUp use it.
	     */
	    private void setupContent(ViewGroup contentPanel)
	    {
	      scrollView = ((ScrollView)window.findViewById(R.id.scrollView));
	      scrollView.setFocusable(false);

	      messageView = ((TextView)window.findViewById(R.id.message));
	      if (messageView == null)
	        return;
	      if (message != null)
	      {
	        messageView.setText(message);
	      }
	      else
	      {
	        messageView.setVisibility(View.GONE);
	        scrollView.removeView(messageView);
	        if (listView != null)
	        {
	          // The list replaces the scroll view at the same index in its parent, so it takes the
	          // message's place and fills it in both directions.
	          ViewGroup contentParent = (ViewGroup)scrollView.getParent();
	          int index = contentParent.indexOfChild(scrollView);
	          contentParent.removeViewAt(index);
	          contentParent.addView(listView, index, new ViewGroup.LayoutParams(-1, -1));

	          View contentTitleDivider = window.findViewById(R.id.nubia_center_title_content_divider);
	          if (contentTitleDivider != null)
	            contentTitleDivider.setVisibility(View.VISIBLE);
	        }
	        else
	        {
		          // With neither message nor list, the content panel is hidden;
		          // setupMessageSpacing and setupListAndBackground test this GONE state later.
		          contentPanel.setVisibility(View.GONE);
	        }
	      }
	    }
    
	/**
	 * Returns alternateLayoutId only when it is non-zero and layoutMode is 1; otherwise it returns
	 * layoutId.
	 */
	private int selectLayout() {
		if (this.alternateLayoutId == 0) {
			return this.layoutId;
		}
		if (layoutMode == 1) {
			return this.alternateLayoutId;
		}
		return this.layoutId;
	}
	
	/**
	 * Sets the panel padding now, and registers a decor-view listener that pads all four sides of
	 * the panel with the round-screen dimension when the insets report a round screen. The
	 * listener runs when insets are dispatched, so on a round screen its padding replaces the one
	 * set here. It consumes the system window insets.
	 */
	private void setupWindowInsets() {
        final View decorView = window.getDecorView();
        final View parentPanel = window.findViewById(R.id.nubia_parentPanel);
        
        if (parentPanel != null && decorView != null) {
    	    decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
    	        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    	        	if (insets.isRound()) {
    	        		
    	        		int round = context.getResources().getDimensionPixelOffset(R.dimen.nubia_alert_dialog_round_padding);
    	        		parentPanel.setPadding(round, round, round, round);
    	        	}
    	            return insets.consumeSystemWindowInsets();
    	        }
    	    });
    	    decorView.setFitsSystemWindows(true);
    	    decorView.requestApplyInsets();
            parentPanel.setPadding(panelPaddingLeft, panelPaddingTop, panelPaddingRight, panelPaddingBottom);
        } 
               
        // The height cap reaches only the two dialog panel classes; any other parent panel ignores
        // it.
        if ((maxHeightRatio >= 0f) && (maxHeightRatio <= 1f)) {
            if (parentPanel instanceof DialogLinearLayout) {
            	((DialogLinearLayout)parentPanel).setMaxHeightRatio(maxHeightRatio);
            } else if (parentPanel instanceof DialogCenterLinearLayout) {
            	((DialogCenterLinearLayout)parentPanel).setMaxHeightRatio(maxHeightRatio);
              }
        } 
	}
	    
	/**
	 * The order matters. setupContent must run first because it hides the content panel or places
	 * the list, and setupMessageSpacing and setupListAndBackground read that state.
	 * setupCustomPanel reads listView. The last three steps use the results of the earlier setup
	 * calls.
	 */
	private void setupPanels() {	
		{
			animPanel = window.findViewById(R.id.nubia_animPanel);
		      
	        ViewGroup contentPanel = (ViewGroup)window.findViewById(R.id.contentPanel);
	        setupContent(contentPanel);

	        View buttonPanel = window.findViewById(R.id.buttonPanel);
	        boolean hasButton = setupButtons();
	        
	        ViewGroup topPanel = (ViewGroup)window.findViewById(R.id.topPanel);
	        boolean hasTitle = setupTitle(topPanel);

	        FrameLayout customPanel = (FrameLayout)window.findViewById(R.id.customPanel);
	        boolean hasCustom = setupCustomPanel();
	        setupMessageSpacing(hasButton, hasCustom, topPanel, contentPanel);
	        setupListAndBackground(topPanel, contentPanel, customPanel, buttonPanel, hasTitle, hasCustom, hasButton);
	        updateTitleDivider(contentPanel, customPanel);
		}
	      
		
	}
	
    /**
     * True only when layoutId is the center layout resource. It tests layoutId, not the id that
     * selectLayout returned.
     */
    private boolean isCenterLayout() {
        return layoutId == R.layout.nubia_alert_dialog_holo_center;
    }
    
    /**
     * Uses customView, or else inflates customLayoutId with customPanel as the parent for layout
     * params without attaching it. It adds the result to the custom frame and returns whether
     * there was one; without one, the custom panel is hidden.
     */
    private boolean setupCustomPanel() {
        boolean hasCustomView = false;
        
        FrameLayout customPanel = (FrameLayout) window.findViewById(R.id.customPanel);
       
        View customPanelChild = customView;
        if (customPanelChild == null) {
        	
            if (customLayoutId != 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                customPanelChild = inflater.inflate(customLayoutId, customPanel, false);
            } 
        }
        
        hasCustomView = customPanelChild != null ? true : false;
        
        // FLAG_ALT_FOCUSABLE_IM inverts the window's interaction with the input method. It is set
        // unless the custom content holds a text editor, so only dialogs with an editable field
        // keep normal keyboard behaviour.
        if (!(hasCustomView) || !(containsTextEditor(customPanelChild))) {
            
        	window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        }
        
        if (hasCustomView) {
            FrameLayout custom = (FrameLayout) window.findViewById(R.id.custom);
            custom.addView(customPanelChild, new ViewGroup.LayoutParams(-1, -1));
            if (hasCustomPadding) {
            	custom.setPadding(customPaddingLeft, customPaddingTop, customPaddingRight, customPaddingBottom);
            }
           
            // With a list present, the custom panel's layout weight drops to 0 so it does not
            // share the spare height with the list; the cast requires customPanel's parent to be a
            // LinearLayout.
            if (listView != null) {
            	((LinearLayout.LayoutParams) customPanel.getLayoutParams()).weight = 0f;
            }
        } else {
        	customPanel.setVisibility(View.GONE);
        }
        
        return hasCustomView;
    }
    
    /**
     * Shows each button whose text is non-empty and records it in a bit mask. Example: positive
     * and negative give 1|2 = 3, so setupTwoButtons puts the negative button on the left. Masks
     * that include the neutral button with another button keep their XML layout params. The click
     * listener is attached even to hidden buttons.
     */
    private boolean setupButtons() {
        int BIT_BUTTON_POSITIVE = 1;
        int BIT_BUTTON_NEGATIVE = 2;
        int BIT_BUTTON_NEUTRAL = 4;
        int whichButtons = 0;
        button1 = ((Button) window.findViewById(R.id.button1));
        button1.setOnClickListener(buttonClickListener);
      
        if (TextUtils.isEmpty(button1Text)) {
        	button1.setVisibility(View.GONE);
        } else {
        	button1.setText(button1Text);
            if (button1TextColor != 0) {
            	button1.setTextColor(button1TextColor);
            }
            button1.setVisibility(View.VISIBLE);
            whichButtons |= BIT_BUTTON_POSITIVE;
        }
        
        button2 = ((Button) window.findViewById(R.id.button2));
        button2.setOnClickListener(buttonClickListener);
        
        if (TextUtils.isEmpty(button2Text)) {
        	button2.setVisibility(View.GONE);
        } else {
        	button2.setText(button2Text);
            if (button2TextColor != 0) {
            	button2.setTextColor(button2TextColor);
            }
            button2.setVisibility(View.VISIBLE);
            whichButtons |= BIT_BUTTON_NEGATIVE;
        }
       
        button3 = ((Button) window.findViewById(R.id.button3));
        button3.setOnClickListener(buttonClickListener);
        if (TextUtils.isEmpty(button3Text)) {
        	button3.setVisibility(View.GONE);
        } else {
        	button3.setText(button3Text);
            if (button3TextColor != 0) {
            	button3.setTextColor(button3TextColor);
            }
            button3.setVisibility(View.VISIBLE);
            whichButtons |= BIT_BUTTON_NEUTRAL;
        }
        
        setupButtonBackgrounds();

        if (whichButtons == BIT_BUTTON_POSITIVE) {
            setupSingleButton(button1);
        } else  if (whichButtons == BIT_BUTTON_NEGATIVE) {
            setupSingleButton(button2);
        } else if (whichButtons == BIT_BUTTON_NEUTRAL) {
            setupSingleButton(button3);
        } else if (whichButtons == 3) {
            setupTwoButtons(button2, button1);
        } 
        
        boolean hasButtons = whichButtons != 0;
        View buttonPanel = window.findViewById(R.id.buttonPanel);
        if (!hasButtons) {
        	buttonPanel.setVisibility(View.GONE);
        	// With no buttons, the panel is hidden and the window's setCloseOnTouchOutsideIfNotSet
        	// is called with true through ReflectUtil, so the dialog can close on an outside touch
        	// unless that was already set.
        	ReflectUtil.invokeMethod(window, "setCloseOnTouchOutsideIfNotSet", false, false, new Object[]{Boolean.valueOf(true)}, boolean.class);
        }
        
        return hasButtons;
    }
    
    /**
     * Custom backgrounds are applied only when all three buttons, or both positive and negative,
     * have text; other combinations keep the layout's backgrounds.
     */
    private void setupButtonBackgrounds()  {
        if ( (!TextUtils.isEmpty(button2Text)) && (!TextUtils.isEmpty(button1Text)) && (!TextUtils.isEmpty(button3Text)) )
        {
        	button1.setBackgroundResource(button1Background);
        	button2.setBackgroundResource(button2Background);
            button3.setBackgroundResource(button3Background);
            return;
           }

           if ( (!TextUtils.isEmpty(button2Text)) && (!TextUtils.isEmpty(button1Text)) )
           {
        	   button1.setBackgroundResource(button1Background);
             button2.setBackgroundResource(button2Background);
             return;
        	}
           
    }
    

    /**
     * Uses row positions as ids and declares them stable, so ListView can track checked rows by
     * id.
     */
    private static class StableArrayAdapter extends ArrayAdapter<CharSequence> {

		public StableArrayAdapter(Context context, int resource,
				int textViewResourceId, CharSequence[] objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		@Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

	}

    /**
     * createListView casts the inflated list layout to this class, so the root of listLayoutId
     * must be a RecycleListView.
     */
    public static class RecycleListView extends ListView {
            boolean recycleOnMeasure = true;

            public RecycleListView(Context context) {
                        super(context);
            }

            public RecycleListView(Context context, AttributeSet attrs) {
                        super(context, attrs);
            }

            public RecycleListView(Context context,AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            }
            
            public RecycleListView(Context context,AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            }
}

    /**
     * Holds settings collected before the controller is set up; apply copies them into an
     * AlertController. customView becomes the custom title and customView2 the body view. The
     * constructor sets cancelable to true, and checkedItem and maxHeightRatio default to -1,
     * meaning unset.
     */
    public static class AlertParams {
    	  public Drawable icon;
    	  public int iconId = 0;
    	  public int iconAttrId = 0;
    	  public CharSequence title;
    	  public CharSequence message;
    	  public CharSequence positiveButtonText;
    	  public DialogInterface.OnClickListener positiveButtonListener;
    	  public CharSequence negativeButtonText;
    	  public DialogInterface.OnClickListener negativeButtonListener;
    	  public CharSequence neutralButtonText;
    	  public DialogInterface.OnClickListener neutralButtonListener;
    	  public boolean cancelable;
    	  public DialogInterface.OnCancelListener onCancelListener;
    	  public DialogInterface.OnDismissListener onDismissListener;
    	  public DialogInterface.OnKeyListener onKeyListener;
    	  public CharSequence[] items;
    	  public ListAdapter adapter;
    	  public DialogInterface.OnClickListener itemClickListener;
    	  public Cursor cursor;
    	  public String labelColumn;
    	  public String isCheckedColumn;
    	  public boolean isSingleChoice;
    	  public boolean isMultiChoice;
    	  public boolean[] checkedItems;
    	  public DialogInterface.OnMultiChoiceClickListener onCheckboxClickListener;
    	  public View customView;
    	  public int customLayoutId;
    	  public View customView2;
    	  public boolean hasCustomViewPadding = false;
    	  public int customPaddingLeft;
    	  public int customPaddingTop;
    	  public int customPaddingRight;
    	  public int customPaddingBottom;
    	  public boolean forceInverseBackground;
    	  public int checkedItem = -1;
    	  public boolean recycleOnMeasure = true;
    	  public AdapterView.OnItemSelectedListener onItemSelectedListener;
    	  public boolean showTitleDivider = false;
    	  public float maxHeightRatio = -1f;
    	  public final LayoutInflater inflater;
    	  public final Context context;
    	  
    	  public interface OnPrepareListViewListener  {
    		  public void onPrepareListView(ListView listView);
    	  }
    	  
    	  public OnPrepareListViewListener onPrepareListViewListener;
    	  
          /**
           * Builds the list and its adapter but does not attach the adapter. Multi-choice uses an
           * array or cursor adapter over the multi-choice row layout and ignores any given
           * adapter. Otherwise the row layout is single-choice or plain, and the adapter is the
           * given one, a StableArrayAdapter over items, or a SimpleCursorAdapter that maps
           * labelColumn to text1.
           */
          private void createListView(AlertController dialog) {
              final RecycleListView listView = (RecycleListView)inflater.inflate(dialog.listLayoutId, null);                    
              
              dialog.isSingleChoice = isSingleChoice;
              dialog.isMultiChoice = isMultiChoice;
              Log.i("AlertController", "createListView: mIsSingleChoice = " + isSingleChoice + ", mIsMultiChoice = " + isMultiChoice);

              ListAdapter adapter;
              if (isMultiChoice) {
                  if (cursor == null) {
                      adapter = new ArrayAdapter<CharSequence>(context, dialog.multiChoiceLayoutId, R.id.text1, items) {
                          public View getView(int position, View convertView, ViewGroup parent)
                          {
                            // Re-checks the row each time it is bound if checkedItems marks it;
                            // rows never marked are not unchecked here.
                            View view = super.getView(position, convertView, parent);
                            if ((checkedItems != null) && (checkedItems[position]))
                              listView.setItemChecked(position, true);
                            return view;
                          }
                      };
                  } else {
                      adapter = new CursorAdapter(context, cursor, false) {
                          private final int labelColumnIndex;
                          private final int isCheckedColumnIndex;

                          {
                            Cursor cursor = getCursor();
                            // getColumnIndexOrThrow throws IllegalArgumentException when either
                            // named column is missing, so both column names must exist in the
                            // cursor.
                            this.labelColumnIndex = cursor.getColumnIndexOrThrow(labelColumn);
                            this.isCheckedColumnIndex = cursor
                              .getColumnIndexOrThrow(isCheckedColumn);
                          }

                          public void bindView(View view, Context context, Cursor cursor) {
                            CheckedTextView text = (CheckedTextView)view
                              .findViewById(R.id.text1);
                            text.setText(
                              cursor.getString(labelColumnIndex));
                            // A row counts as checked only when its checked column holds exactly
                            // 1.
                            listView
                              .setItemChecked(cursor.getPosition(), 
                              cursor
                              .getInt(isCheckedColumnIndex) == 1);
                          }

                          public View newView(Context context,
                        		  Cursor cursor, ViewGroup parent) {
                            return inflater
                              .inflate(dialog.multiChoiceLayoutId,
                              parent, false);
                          }
                        };
                      }
                    } else {
                      int layout = isSingleChoice ? 
                          dialog.singleChoiceLayoutId : 
                            dialog.listItemLayoutId;

                      if (cursor == null)
                        adapter = this.adapter != null ? this.adapter : 
                          new StableArrayAdapter(this.context, layout, R.id.text1, items);
                      else {
                        adapter = new SimpleCursorAdapter(this.context, 
                          layout, cursor, 
                          new String[] { labelColumn }, 
                          new int[] { R.id.text1 });
                      }
                }

                // The hook runs before the click listeners and choice mode are set, so any click
                // listener or choice mode it sets on the list is replaced below.
                if (onPrepareListViewListener != null)
                  onPrepareListViewListener.onPrepareListView(listView);
               
                // Stored for setupListAndBackground, which attaches the adapter and checks
                // checkedItem during installContent.
                dialog.listAdapter = adapter;
                dialog.checkedItem = checkedItem;

                // An item click listener takes precedence over the checkbox listener. Plain lists
                // dismiss after each click, while single-choice lists stay open until a button is
                // pressed.
                if (itemClickListener != null) {
                  listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                      {
                        itemClickListener.onClick(dialog.dialog, position);
                        if (!isSingleChoice)
                        	dialog.dialog.dismiss();
                      }
                    });
                } else if (onCheckboxClickListener != null) {
                  listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                      {
                        // ListView has already toggled the row's check state when onItemClick
                        // runs, so the caller's array is updated in place with the new state.
                        if (checkedItems != null) {
                          checkedItems[position] = listView.isItemChecked(position);
                        }
                        onCheckboxClickListener.onClick(
                          dialog.dialog, 
                          position, 
                          listView.isItemChecked(position));
                      }
                    });
                }

                if (onItemSelectedListener != null) {
                  listView
                    .setOnItemSelectedListener(onItemSelectedListener);
                }

                // 1 and 2 are ListView.CHOICE_MODE_SINGLE and CHOICE_MODE_MULTIPLE; any other list
                // keeps the default mode.
                if (isSingleChoice)
                	listView.setChoiceMode(1);
                else if (isMultiChoice) {
                	listView.setChoiceMode(2);
                }
                listView.recycleOnMeasure = recycleOnMeasure;

            dialog.listView = listView;
          }

          public AlertParams(Context context) {
            this.context = context;
            this.cancelable = true;
            this.inflater = ((LayoutInflater)context
              .getSystemService("layout_inflater"));
          }

          /**
           * Copies only the values that were set. A custom title replaces title and icon. With
           * several icon sources the last call wins: iconAttrId, resolved through the theme,
           * overrides iconId, which overrides icon. The button codes -1, -2 and -3 are
           * DialogInterface's positive, negative and neutral. The body is customView2, with or
           * without padding, or else customLayoutId.
           */
          public void apply(AlertController dialog)
          {
            if (customView != null) {
              dialog.setCustomTitle(customView);
            } else {
              if (title != null) {
                dialog.setTitle(title);
              }
              if (icon != null) {
                dialog.setIcon(icon);
              }
              if (iconId != 0) {
                dialog.setIconId(iconId);
              }
              if (iconAttrId != 0) {
                dialog.setIconId(dialog.resolveAttributeResourceId(iconAttrId));
              }
            }

            dialog.setShowTitleDivider(showTitleDivider);
            if ((maxHeightRatio >= 0f) && (maxHeightRatio <= 1f)) {
            	dialog.setMaxHeightRatio(maxHeightRatio);
            }
            
            if (message != null) {
              dialog.setMessage(message);
            }
            if (positiveButtonText != null) {
              dialog.setButton(-1, positiveButtonText, 
                positiveButtonListener, null);
            }
            if (negativeButtonText != null) {
              dialog.setButton(-2, negativeButtonText, 
                negativeButtonListener, null);
            }
            if (neutralButtonText != null) {
              dialog.setButton(-3, neutralButtonText, 
                neutralButtonListener, null);
            }

            if (forceInverseBackground) {
            	dialog.setUseCustomListBackground(true);
            }

            if ((items != null) || (cursor != null) || (adapter != null)) {
              createListView(dialog);
            }
            if (customView2 != null)
              if (hasCustomViewPadding)
                dialog.setCustomViewWithPadding(customView2, customPaddingLeft, 
                  customPaddingTop, customPaddingRight, customPaddingBottom);
              else {
            	  dialog.setCustomView(customView2);
              }
            else
              if (customLayoutId != 0)
                dialog.setCustomViewLayout(customLayoutId);
          }
        }

    /**
     * Holds the dialog weakly, so queued messages do not keep it reachable; get() may return null
     * once it is collected.
     */
    private static final class ButtonHandler extends Handler {
        private WeakReference<DialogInterface> dialogRef;

        public ButtonHandler(DialogInterface dialog) {
        	dialogRef = new WeakReference<>(dialog);
        }

        public void handleMessage(Message msg)
        {
          // What -1 to -3 carries the button's OnClickListener, as setButton builds it, and the
          // listener gets the button code back; what 1 carries the dialog to dismiss.
          switch (msg.what) {
          case -3:
          case -2:
          case -1:
            ((DialogInterface.OnClickListener)msg.obj).onClick(
            	 dialogRef.get(), msg.what);
            break;
          case 1:
            ((DialogInterface)msg.obj).dismiss();
          }
        }
      }
    
    /**
     * Prepares the handler, layout ids and default button backgrounds; installContent must be
     * called afterwards to build the views.
     */
    public AlertController(Context paramContext, DialogInterface paramDialogInterface, Window paramWindow)
    {
        this.context = paramContext;
        this.dialog = paramDialogInterface;
        this.window = paramWindow;
      
        this.eventHandler = new ButtonHandler(paramDialogInterface);
        setupLayoutIds();
        setButtonBackgrounds(R.drawable.nubia_btn_default_material, R.drawable.nubia_btn_default_material, R.drawable.nubia_btn_default_material);
    }

    public void installContent()
    {
	     // Feature 1 is Window.FEATURE_NO_TITLE. Window features must be requested before
	     // setContentView, and the panels can only be looked up once the layout is inflated.
	     this.window.requestFeature(1);
	      int contentLayoutId = selectLayout();
	      this.window.setContentView(contentLayoutId);
	      setupPanels();
	      setupWindowInsets();
    }
    
    public void setMaxHeightRatio(float maxHeightRatio) {
        this.maxHeightRatio = maxHeightRatio;
    }
    
    /**
     * Each of the three custom body setters clears the other's source, so the last call decides
     * whether a view or a layout id is used.
     */
    public void setCustomViewLayout(int layoutId) {
        this.customView = null;
        this.customLayoutId = layoutId;
        this.hasCustomPadding = false;
    }
    
    /**
     * The arguments go in the order negative, neutral, positive, not positive first.
     */
    void setButtonBackgrounds(int button2Background, int button3Background, int button1Background) {
    	this.button2Background = button2Background;
    	this.button3Background = button3Background;
    	this.button1Background = button1Background;
    }
    
    /**
     * Without an explicit Message, a listener is wrapped in a handler message with what set to the
     * button code. Only stored values change, so a call after installContent does not update the
     * buttons. An empty text hides the button, and any code other than the three buttons throws.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
        if ((msg == null) && (listener != null)) 
            msg = this.eventHandler.obtainMessage(whichButton, listener);
        
        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
          this.button1Text = text;
          this.button1Message = msg;
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          this.button2Text = text;
          this.button2Message = msg;
          break;
        case DialogInterface.BUTTON_NEUTRAL:
          this.button3Text = text;
          this.button3Message = msg;
          break;
        default:
          throw new IllegalArgumentException("Button does not exist");
        }
    }
    
    /**
     * After installContent, a null drawable hides the icon view instead of clearing it.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
        this.iconId = 0;

        if (iconView != null)
          if (icon != null)
        	  iconView.setImageDrawable(icon);
          else
        	  iconView.setVisibility(View.GONE);
    }
    
    public void setCustomViewWithPadding(View paramView, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.customView = paramView;
        this.customLayoutId = 0;
        this.hasCustomPadding = true;
        this.customPaddingLeft = paddingLeft;
        this.customPaddingTop = paddingTop;
        this.customPaddingRight = paddingRight;
        this.customPaddingBottom = paddingBottom;
    }
    
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
        	titleView.setText(title);
        }
        if (choiceTitleView != null) {
            choiceTitleView.setText(title);
        }
    }
    
    public void setUseCustomListBackground(boolean useCustomListBackground) {
        this.useCustomListBackground = useCustomListBackground;
    }
    
    /**
     * Passes keys to the message scroll view so keys can scroll long text; it returns false before
     * installContent, while scrollView is still null.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (scrollView!=null && scrollView.executeKeyEvent(event)) {
        	return true;
        }
        return false;
    }
    
    /**
     * Sets the default dialog and list layouts; alternateLayoutId and customLayoutId are left
     * unchanged.
     */
    void setupLayoutIds() {
    	layoutId = R.layout.nubia_alert_dialog_holo;  
        listLayoutId = R.layout.nubia_select_dialog_holo;
    	multiChoiceLayoutId = R.layout.nubia_select_dialog_multichoice_holo;
    	singleChoiceLayoutId = R.layout.nubia_select_dialog_singlechoice_holo;
    	listItemLayoutId = R.layout.nubia_select_dialog_item_holo;
    }

    /**
     * After installContent, an id of 0 hides the icon view.
     */
    public void setIconId(int iconId) {
        this.icon = null;
        this.iconId = iconId;

        if (iconView != null)
          if (iconId != 0)
        	  iconView.setImageResource(iconId);
          else
        	  iconView.setVisibility(View.GONE);
    }
    
    public void setCustomTitle(View customTitleView) {
        this.customTitleView = customTitleView;
    }
    
    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null)
        	messageView.setText(message);
    }
    
    public void setShowTitleDivider(boolean showTitleDivider) {
        this.showTitleDivider = showTitleDivider;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (scrollView!=null && scrollView.executeKeyEvent(event)) {
        	return true;
        }
        return false;
    }
    
    /**
     * Resolves a theme attribute, following references, to a resource id; if it cannot be
     * resolved, the fresh TypedValue keeps resourceId 0, and setIconId(0) then clears the icon.
     */
    public int resolveAttributeResourceId(int attrId) {
        boolean result = true;
        TypedValue localTypedValue = new TypedValue();
        this.context.getTheme().resolveAttribute(attrId, localTypedValue, result);
        return localTypedValue.resourceId;
    }
        public void setCustomView(View view) {
            this.customView = view;
            this.customLayoutId = 0;
            this.hasCustomPadding = false;
          }


}
