/*
 * An immutable label and number pair that can be passed between Android components as a
 * Parcelable.
 */
package org.belrito.iris.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A number offered by the select-number dialog, with its label (e.g. work, mobile).
 */
public class SelectNumberListItem implements Parcelable {

    private final String label;
    private final String number;

    public SelectNumberListItem(String label, String number) {
        this.label = label;
        this.number = number;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one order without the
     * other swaps label and number.
     */
    protected SelectNumberListItem(Parcel in) {
        label = in.readString();
        number = in.readString();
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(number);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the item holds no file descriptors.
        return 0;
    }

    /**
     * The static CREATOR is what the platform looks up to rebuild items from a parcel.
     */
    public static final Creator<SelectNumberListItem> CREATOR = new Creator<SelectNumberListItem>() {
        @Override
        public SelectNumberListItem createFromParcel(Parcel in) {
            return new SelectNumberListItem(in);
        }

        @Override
        public SelectNumberListItem[] newArray(int size) {
            return new SelectNumberListItem[size];
        }
    };
}
