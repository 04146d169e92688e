/*
 * Builds the category rows of a list: each row shows the category name, an optional item count and
 * a lock icon, and reports clicks and long clicks back through two listener interfaces. The caller
 * owns the category list and the public fields isReorderMode and nextFocusRightId; the fields are
 * read only while binding, so after changing them the caller must rebind the rows (for example
 * with notifyDataSetChanged) before the numbering, counts and left/right focus targets change.
 * Stable ids let RecyclerView match rows across data changes.
 */
package com.syvaro.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Holds the same list instance it was given, so changes the caller makes to that list show only
 * after a notify call.
 */
public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ViewHolder> {
    private Context context;
    private List<LiveTVCategory> categories;
    private OnCategoryClickListener listener;
    private OnCategoryLongClickListener longClickListener;
    
    public boolean isReorderMode = false;
    public int heldPosition = -1; // Track visually held item
    /**
     * Read for every bound row, so a new value applies to rows bound after the change.
     */
    public int nextFocusRightId = R.id.channelsRecyclerView; // Default target

    public void setLongClickListener(OnCategoryLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Uses the categoryId hash when categoryId is non-empty and the name hash otherwise, so a
     * category keeps its id when moved during reordering. A position outside the list falls back
     * to the position itself.
     */
    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < categories.size()) {
            LiveTVCategory cat = categories.get(position);
            return (cat.categoryId != null && !cat.categoryId.isEmpty() ? cat.categoryId : cat.name).hashCode();
        }
        return position;
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(LiveTVCategory category, int position);
    }

    public interface OnCategoryLongClickListener {
        boolean onCategoryLongClick(LiveTVCategory category, int position);
    }

    public CategoryListAdapter(Context context, List<LiveTVCategory> categories, OnCategoryClickListener listener) {
        this.context = context;
        this.categories = categories;
        this.listener = listener;
        // Must run before the adapter is attached; it makes RecyclerView call getItemId to
        // identify rows.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final LiveTVCategory category = categories.get(position);

        // Selection visuals come from the item background's state selector
        holder.itemView.setBackgroundResource(R.drawable.category_item_bg);
        
        // Show Numbers for ALL categories during reorder, including Home
        String nameText = category.name;
        // Numbering is 1-based from the current position, e.g. position 0 named "Sports" shows "1.
        // Sports".
        if (isReorderMode) {
            nameText = (position + 1) + ". " + nameText;
        }
        holder.nameText.setText(nameText);
        
        // Show count only if available and not in reorder mode
        if (category.total > 0 && !isReorderMode) {
            // A total of 42 shows " (42)"; a total of zero or less hides the count.
            holder.totalText.setText(" (" + category.total + ")");
            holder.totalText.setVisibility(View.VISIBLE);
        } else {
            // Text is cleared as well as hidden because view holders are reused for other
            // categories.
            holder.totalText.setText("");
            holder.totalText.setVisibility(View.GONE);
        }

        // findViewById returns null when the layout has no such view, so the icon is optional.
        if (holder.lockIcon != null) {
            holder.lockIcon.setVisibility(category.isLocked ? View.VISIBLE : View.GONE);
        }

        // Style for selected/active category using standard selector state
        holder.itemView.setActivated(category.isSelected);
        // Both states are set from the same flag so the background selector reacts whichever state
        // it uses.
        holder.itemView.setSelected(category.isSelected);
        
        // Ensure Right Focus goes to channels
        holder.itemView.setNextFocusRightId(nextFocusRightId);

        // Left Focus: Reorder -> Reorder Button, Normal -> Home Button
        if (isReorderMode) {
            // The left focus target depends on the mode at bind time, so toggling the mode without
            // rebinding leaves the old target.
            holder.itemView.setNextFocusLeftId(R.id.btnSideReorder); // Jump to Reorder button
        } else {
            holder.itemView.setNextFocusLeftId(R.id.btnSideHome); // Jump to Home button
        }
        
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the holder's current adapter position, not the bind-time one, so
                    // rows moved since binding report where they are now.
                    listener.onCategoryClick(category, holder.getAdapterPosition());
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    // The listener's return value decides whether the long press is consumed.
                    return longClickListener.onCategoryLongClick(category, holder.getAdapterPosition());
                }
                // Without a listener the event is not consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, totalText;
        ImageView lockIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused across binds.
            nameText = itemView.findViewById(R.id.categoryNameText);
            totalText = itemView.findViewById(R.id.categoryTotalText);
            lockIcon = itemView.findViewById(R.id.categoryLockIcon);
        }
    }
}
