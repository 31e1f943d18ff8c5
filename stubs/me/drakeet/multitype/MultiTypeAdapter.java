// Stand-in for me.drakeet.multitype (its maker's library, not used here): a RecyclerView adapter
// whose view type comes from the class of each item and the binders registered for it.
package me.drakeet.multitype;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class MultiTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<?> items;
    private final List<OneToMany<?>> registrations = new ArrayList<>();
    private final List<ItemViewBinder> binders = new ArrayList<>();

    public MultiTypeAdapter() {
        this(new ArrayList<>());
    }

    public MultiTypeAdapter(List<?> items) {
        this.items = items;
    }

    public List<?> getItems() {
        return items;
    }

    public void setItems(List<?> items) {
        this.items = items;
    }

    /** Drops every item and refreshes the list. */
    public void clear() {
        items = Collections.emptyList();
        notifyDataSetChanged();
    }

    public <T> void register(Class<? extends T> clazz, ItemViewBinder<T, ?> binder) {
        register((Class<T>) clazz).to(binder);
    }

    // A class registered again adds another entry, and lookups keep the first; the library instead
    // replaces the earlier binders.
    public <T> OneToMany<T> register(Class<T> clazz) {
        OneToMany<T> registration = new OneToMany<>(clazz);
        registrations.add(registration);
        return registration;
    }

    /** The registration of the item's own class, else the first one it is an instance of. */
    private OneToMany registrationOf(Object item) {
        for (OneToMany<?> registration : registrations) {
            if (registration.clazz == item.getClass()) return registration;
        }
        for (OneToMany<?> registration : registrations) {
            if (registration.clazz.isInstance(item)) return registration;
        }
        // Throws IllegalStateException here, where the library throws its own
        // BinderNotFoundException.
        throw new IllegalStateException("No binder registered for " + item.getClass());
    }

    @Override public int getItemViewType(int position) {
        Object item = items.get(position);
        OneToMany registration = registrationOf(item);
        return registration.firstType + registration.linker.index(position, item);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return binders.get(viewType).onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    // Passes no payloads and forwards no recycle or attach callbacks, unlike the library, which
    // hands both to the binder.
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        binders.get(holder.getItemViewType()).onBindViewHolder(holder, items.get(position));
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public long getItemId(int position) {
        return binders.get(getItemViewType(position)).getItemId(items.get(position));
    }

    public final class OneToMany<T> {
        private final Class<T> clazz;
        private int firstType;
        private Linker<T> linker = (position, t) -> 0;

        private OneToMany(Class<T> clazz) {
            this.clazz = clazz;
        }

        public OneToMany<T> to(ItemViewBinder<T, ?>... list) {
            firstType = binders.size();
            Collections.addAll(binders, list);
            return this;
        }

        public void withLinker(Linker<T> linker) {
            this.linker = linker;
        }
    }
}
