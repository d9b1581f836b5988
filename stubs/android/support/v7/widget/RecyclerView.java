// Stand-in for recyclerview-v7, which no registry serves: only what the floating action button aar
// names, so that its class loads (its attachToRecyclerView is never called here).
package android.support.v7.widget;

public class RecyclerView {

    /**
     * Ignores the listener; the real RecyclerView calls it on scroll.
     */
    public void setOnScrollListener(OnScrollListener listener) {
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
