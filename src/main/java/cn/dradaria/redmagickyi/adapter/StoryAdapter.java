/*
 * Lists tasks as scrolling text rows and replaces each task whose priority is above the current
 * limit with a locked placeholder row. setStories rebuilds the adapter's own list from the given
 * tasks. getItemViewType picks the locked layout for every entry flagged done, and that includes
 * those placeholders.
 */
package cn.dradaria.redmagickyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.model.TaskInfo;
import cn.dradaria.redmagickyi.viewholder.DescribeViewHolder;
import cn.dradaria.redmagickyi.viewholder.LockedDescribeViewHolder;

import java.util.ArrayList;
import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter{

    /**
     * View-type codes; getItemViewType chooses between them by an entry's done flag, not by its
     * priority.
     */
    int typeStory = 1;
    int typeEmpty = 2;
    Context context;
    List<TaskInfo> stories;
    /**
     * Stays -1 until setStories is called with a different limit, and setStories does nothing
     * while the limit is unchanged. So a new list with the same limit leaves the rows as they
     * were.
     */
    int limit = -1;

    public StoryAdapter(Context context) {
        this.context = context;
        stories = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public int getItemViewType(int position) {
        return stories.get(position).isDone()? typeEmpty:typeStory;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createStoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds for both view types because the locked holder is returned as a
        // DescribeViewHolder.
        bindStoryItem((DescribeViewHolder)holder, position);
    }

    public void bindStoryItem(DescribeViewHolder holder, int position) {
        holder.describeText.setText(stories.get(position).getName());
        // A TextView only runs a marquee while selected, if its layout sets one.
        holder.describeText.setSelected(true);
    }

    public void setStories(List<TaskInfo> infos, int limit) {
        if (this.limit != limit) {
            this.limit = limit;
            stories.clear();
            // A null list leaves stories empty after the clear.
            for (int i = 0; infos != null && i < infos.size(); i++) {
                TaskInfo info = infos.get(i);
                // Example with limit 3: a task of priority 2 is kept as given. One of priority 5
                // is replaced by a new done TaskInfo named from the placeholder string with "5",
                // and the passed-in object is left unchanged.
                if (info.getPriority() <= limit) {
                    stories.add(info);
                } else {
                    int priority = info.getPriority();
                    info = new TaskInfo();
                    info.setName(context.getString(R.string.model_story_describe_placeholder, "" + priority));
                    info.setPriority(priority);
                    info.setDone(true);
                    stories.add(info);
                }
            }
            notifyDataSetChanged();
        }
    }

    public DescribeViewHolder createStoryViewHolder(ViewGroup parent, int viewType) {
        if (viewType == typeStory) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_item, parent, false);
            return new DescribeViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_empty_item, parent, false);
            return new LockedDescribeViewHolder(itemView);
        }
    }
}
