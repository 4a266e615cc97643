/*
 * Enables long-press drag reordering of RecyclerView rows, vertically only, with swiping turned
 * off, and passes each drag event to a SwipeActionListener. The listener hears onItemSelected when
 * a drag starts and onItemMoved for each position swap while dragging. It hears onItemReleased
 * once the row is dropped and its view restored. Reordering the data is left to the listener.
 */
package app.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeReorderCallback extends ItemTouchHelper.Callback {
    /**
     * Must be non-null, because each callback calls it without a check.
     */
    private final SwipeActionListener listener;

    public SwipeReorderCallback(SwipeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Up and down drag flags with zero swipe flags, so no swipe gesture can start.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the superclass has restored the row's appearance, marking the end of a drag.
        listener.onItemReleased(viewHolder);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Passes the adapter positions of source and target to the listener and always accepts the move.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    /**
     * Left empty: swipe flags are zero and swiping is disabled.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Any non-idle state means the item is selected
            listener.onItemSelected(viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    public interface SwipeActionListener {
        void onItemReleased(RecyclerView.ViewHolder viewHolder);
        void onItemSelected(RecyclerView.ViewHolder viewHolder);
        void onItemMoved(int fromPosition, int toPosition);
    }
}
