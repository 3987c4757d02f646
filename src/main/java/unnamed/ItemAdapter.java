/*
 * Abstract adapter that reports an item count, creates view holders and binds them by position,
 * and owns its own AdapterObservable.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class ItemAdapter {
    public final AdapterObservable observable = new AdapterObservable();

    public abstract int getItemCount();

    public abstract void onBindViewHolder(ItemViewHolder viewHolder, int position);

    public abstract ItemViewHolder onCreateViewHolder(ViewGroup container);
}
