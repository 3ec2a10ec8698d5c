/*
 * Carries paging options for a conversation list query (a count, a start time and a topPriority
 * flag) across processes as a Parcelable. The fields are written as int, long, int, and the Parcel
 * constructor reads them back in that same order. All three default to zero or false, and the
 * shorter constructors leave the remaining fields at those defaults.
 */
package io.rong.imlib.params;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.ToStringHelper;

public class ConversationListOption implements Parcelable {

    /**
     * There is no range check, so a zero or negative count is stored and sent unchanged.
     */
    private int count;
    private long startTime;
    private boolean topPriority;

    public ConversationListOption() {
    }

    public ConversationListOption(int count) {
        this.count = count;
    }

    public ConversationListOption(int count, long startTime) {
        this.count = count;
        this.startTime = startTime;
    }

    public ConversationListOption(int count, long startTime, boolean topPriority) {
        this.count = count;
        this.startTime = startTime;
        this.topPriority = topPriority;
    }

    public int getCount() {
        return count;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isTopPriority() {
        return topPriority;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTopPriority(boolean topPriority) {
        this.topPriority = topPriority;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ConversationListOption{");
        sb.append("count=").append(count);
        sb.append(", startTime=").append(startTime);
        sb.append(", topPriority=");
        return ToStringHelper.appendBooleanField(sb, topPriority, '}');
    }

    /* Parcelable implementation begin */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeLong(startTime);
        // The flag goes as a full int rather than a byte as in the other parameter classes here,
        // so the reader must use readInt.
        dest.writeInt(topPriority ? 1 : 0);
    }

    public ConversationListOption(Parcel in) {
        count = in.readInt();
        startTime = in.readLong();
        // Only an exact 1 reads as true; any other int, such as 2 or -1, reads as false.
        topPriority = in.readInt() == 1;
    }

    public static final Creator<ConversationListOption> CREATOR = new Creator<ConversationListOption>() {
        @Override
        public ConversationListOption createFromParcel(Parcel source) {
            return new ConversationListOption(source);
        }

        @Override
        public ConversationListOption[] newArray(int size) {
            return new ConversationListOption[size];
        }
    };

    /* Parcelable implementation end */

}
