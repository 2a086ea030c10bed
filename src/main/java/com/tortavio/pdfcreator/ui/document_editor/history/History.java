package com.tortavio.pdfcreator.ui.document_editor.history;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounded undo/redo history: index points at the current entry, and adding drops any entries after
 * it, so redo is lost once a new item arrives.
 */
public class History<E> implements Parcelable {

    private final List<E> list;
    private final int limit;
    private int index;

    public History(int limit) {
        this.limit = limit;
        list = new ArrayList<>(limit);
    }

    public void add(E e) {
        /**
         * Add{
         *
         * while,
         *
         * it is at the last index and limit reached.
         * Delete items beyond.
         * */

        CheckLimitAmongAllItems:
        {
            // Only reachable when the list holds more than limit entries, for example after
            // restoring from a parcel written with a larger list; it trims to limit entries.
            if (list.size() > limit) {
                /** Total amount is over limitation. */

                for (int i = list.size() - 1; i >= limit; i--) {
                    /** Last item index of the list i <- (size - 1). */
                    list.remove(i);
                }

                /** To make last steps total as to limit. */
                if (index >= limit) {
                    index = limit - 1;
                }
            }
        }

        /**
         * If since current index there are items... delete all,
         * Because, there is now a new one created.
         * (If, any limit...)
         * */

        FixToLimitedAmountOfTotal:
        {
            // Drops redo entries past the current index so the new item becomes the newest step.
            if (index < list.size() - 1 && index < limit - 1) {
                /** Index do not stand at the end of list. to prevent array index out of bound. */
                for (int i = list.size() - 1; i > index; i--) {
                    list.remove(i);
                }
            }
        }

        /**
         * Check amount in list({@link List#add(Object)}) itself.
         * */

        FixArrayOutOfBound:
        {
            // When full, the oldest entry goes first so the list never exceeds limit. With limit 3
            // and entries A, B, C, adding D leaves B, C, D.
            if (list.size() == limit) {
                list.remove(0);

                /** Keep the index inside the list. */
                if (index >= list.size()) {
                    index = list.size() - 1;
                }
            }
        }

        /**
         * Add new item and set points to the last index.
         */

        list.add(e);
        index = list.size() - 1;
    }

    /** Reaches newest steps. */
    public E getNext() {
        /* If index goes after boundary, set index to boundary: the newest entry, which lies
         * before the limit while the list is not full. */
        if (++index >= limit || index >= list.size()) {
            index = Math.min(limit, list.size()) - 1;
        }

        return get();
    }

    /** Travel back time. */
    public E getPrevious() {
        /* If index goes before boundary, set index to boundary. */
        if (--index < 0) {
            index = 0;
        }

        return get();
    }

    /**
     * Get pointed item by pointer - Reference.
     * */
    public E get() {
        // An empty history returns null rather than throwing.
        if (list.isEmpty()) return null;
        return list.get(index);
    }

    public boolean isNext() {
        // Both bounds are needed: the list size for a partly filled history, and limit for a full
        // one.
        return index < list.size() - 1 && index < limit - 1;
    }

    public boolean isPrevious() {
        return index > 0;
    }

    /** For debug. */
    @Override
    public String toString() {
        String s = "";
        s += "limit: " + limit + "\n";
        s += "size: " + list.size() + "\n";
        s += "index: " + index + "\n";
        for (int i = 0; i < list.size(); i++) {
            s += i + "> " + list.get(i) + "\n";
        }
        return s;
    }

    public void purge() {
        list.clear();
        // The index resets to 0 so the next add() starts from an empty list.
        index = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order here must match the order read back in History(Parcel).
        parcel.writeInt(limit);
        parcel.writeInt(index);
        parcel.writeList(list);
    }

    private History(Parcel parcel) {
        limit = parcel.readInt();
        index = parcel.readInt();
        list = new ArrayList<>(limit);
        // A null class loader means the default loader is used for the elements, which may not
        // find the application's own classes.
        parcel.readList(list, null);
    }

    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel parcel) {
            return new History(parcel);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };
}
