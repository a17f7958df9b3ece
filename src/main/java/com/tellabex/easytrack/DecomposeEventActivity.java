/*
 * Lets the user split a goal into sub-goals. onCreate reads the goal stored on the application as
 * eventToDecompose and builds a new Goal from it to edit. It shows that copy in a PlanView and
 * lists each child as a tappable row in the sub-goal container. Clicks on plan bars, on the OK,
 * cancel and add buttons, and on each row go to separate listener classes that are given this
 * activity, so the fields here are the state those listeners share. The delete button is hidden on
 * this screen.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.widget.PlanView;

import java.util.ArrayList;

public class DecomposeEventActivity extends Activity {
    Goal editEvent;
    Goal rootEvent;
    PlanView planView;
    LinearLayout subGoalContainer;
    private TextView okButton;
    private TextView cancelButton;
    private int leftPadding;
    private int topPadding;
    
    ArrayList<String> removedSubGoalIds = new ArrayList<String>();
    
    /**
     * Builds one sub-goal row with layout params copied from the add-sub-goal view, so rows match
     * its size. The goal is stored as the view's tag so the remove listener can tell which goal
     * was tapped.
     */
    final TextView createSubGoalView(Goal goal) {
        ViewGroup.LayoutParams lp = ((TextView)findViewById(R.id.addsubgoal)).getLayoutParams();
        Drawable remove = getResources().getDrawable(R.drawable.del_sub_goal);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set here
        // to its minimum size.
        remove.setBounds(0,0,remove.getMinimumWidth(), remove.getMinimumHeight());
        final TextView subGoalView = new TextView(this);
        subGoalView.setLayoutParams(new ViewGroup.LayoutParams(lp));
        subGoalView.setCompoundDrawables(remove, null, null, null);
        subGoalView.setPadding(leftPadding, topPadding, 0,0);
        subGoalView.setText(goal.getNote());
        subGoalView.setBackgroundResource(R.drawable.bar_menu_button);
        subGoalView.setClickable(true);
        subGoalView.setTag(goal);
        subGoalView.setOnClickListener(new SubgoalRemoveClickListener(this));
        return subGoalView;
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.decomposeevent);
        /* Get the base event */
        rootEvent = (Goal)((EasyTrackApplication)(getApplication())).eventToDecompose;
        if (rootEvent != null) {
            /* It is a edit of event */
            editEvent = new Goal(rootEvent);
        } else {
            editEvent = null;
        }
        
        planView = (PlanView)findViewById(R.id.eventsview);
        // setRoot receives null when the application had no goal to decompose.
        planView.setRoot(editEvent);
        planView.setOnBarClickListener(new DecomposeGoalListener(this));
        
        okButton = (TextView)findViewById(R.id.okbutton);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new DecomposeConfirmClickListener(this));
        cancelButton = (TextView)findViewById(R.id.cancelbutton);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new DecomposeCancelClickListener(this));
        findViewById(R.id.deletebutton).setVisibility(View.GONE);
        
        // The paddings must be read before the rows below are built, because createSubGoalView
        // applies them to every row.
        leftPadding = getResources().getDimensionPixelSize(R.dimen.plan_view_btn_left_margin);
        topPadding = getResources().getDimensionPixelSize(R.dimen.plan_view_btn_top_margin);
        subGoalContainer = (LinearLayout)findViewById(R.id.subgoaloperations);
        
        if (editEvent != null) {
            ArrayList children = editEvent.getChildren();
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    // Each child is cast to Goal, since getChildren returns a raw ArrayList.
                    TextView subGoalView = createSubGoalView((Goal)children.get(i));
                    subGoalContainer.addView(subGoalView);
                }
            }
        }
        
        ((TextView)findViewById(R.id.addsubgoal)).setOnClickListener(new AddSubgoalClickListener(this));
    }
}
