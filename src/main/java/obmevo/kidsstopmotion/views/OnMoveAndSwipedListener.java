/*
 * Callbacks to move an item, dismiss one by position, and clearView.
 */
package obmevo.kidsstopmotion.views;

public interface OnMoveAndSwipedListener {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void clearView();

}
