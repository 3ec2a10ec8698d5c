/*
 * Holds the parameters of an unread-mention conversation list query: the conversation types to
 * include, a topPriority flag, a timestamp and a count. Only the no-arg constructor exists, so
 * callers fill the object through setters. As a Parcelable it writes the type list as ordinals,
 * unlike ConversationTypeFilter, which sends getValue codes. The list is followed by the flag
 * byte, the timestamp long and the count int.
 */
package io.rong.imlib.params;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Conversation.ConversationType;

import java.util.ArrayList;
import java.util.List;

public class GetUnreadMentionMeConversationListParams implements Parcelable {

    private List<ConversationType> conversationTypes;
    private boolean topPriority;
    private long timestamp;
    private int count;

    public GetUnreadMentionMeConversationListParams() {
    }

    public List<ConversationType> getConversationTypes() {
        return conversationTypes;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isTopPriority() {
        return topPriority;
    }

    public void setConversationTypes(List<ConversationType> conversationTypes) {
        this.conversationTypes = conversationTypes;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTopPriority(boolean topPriority) {
        this.topPriority = topPriority;
    }

    @Override
    public String toString() {
        // This uses plain concatenation, so a null type list prints as "null".
        return "GetUnreadMentionMeConversationListParams{" +
                "conversationTypes=" + conversationTypes +
                ", topPriority=" + topPriority +
                ", timestamp=" + timestamp +
                ", count=" + count +
                '}';
    }

    /* Parcelable implementation begin */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written as a count followed by one int per entry, and the Parcel constructor
        // expects exactly this layout. For example, two types write three ints: 2, then each
        // ordinal. Unset types are written as an empty list.
        List<ConversationType> types = conversationTypes != null ? conversationTypes : new ArrayList<ConversationType>();
        dest.writeInt(types.size());
        for (ConversationType conversationType : types) {
            dest.writeInt(conversationType.ordinal());
        }
        // After the list come a flag byte, a long and an int. For types [A, B], topPriority true,
        // timestamp 100 and count 20, the parcel holds 2, A's ordinal, B's ordinal, byte 1, 100L
        // and 20.
        dest.writeByte((byte) (topPriority ? 1 : 0));
        dest.writeLong(timestamp);
        dest.writeInt(count);
    }

    public GetUnreadMentionMeConversationListParams(Parcel in) {
        int size = in.readInt();
        // The reader always builds a new list, so a null list on the writing side comes back as an
        // empty list, not null.
        conversationTypes = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            int typeValue = in.readInt();
            // Ordinals index straight into values(), so writer and reader need the same enum
            // constant order; an index past the end throws ArrayIndexOutOfBoundsException.
            conversationTypes.add(ConversationType.values()[typeValue]);
        }
        topPriority = in.readByte() != 0;
        timestamp = in.readLong();
        count = in.readInt();
    }

    public static final Creator<GetUnreadMentionMeConversationListParams> CREATOR = new Creator<GetUnreadMentionMeConversationListParams>() {
        @Override
        public GetUnreadMentionMeConversationListParams createFromParcel(Parcel source) {
            return new GetUnreadMentionMeConversationListParams(source);
        }

        @Override
        public GetUnreadMentionMeConversationListParams[] newArray(int size) {
            return new GetUnreadMentionMeConversationListParams[size];
        }
    };

    /* Parcelable implementation end */

}
