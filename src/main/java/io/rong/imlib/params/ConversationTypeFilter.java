/*
 * Pairs a conversation type with an optional channel id and carries both across processes as a
 * Parcelable. The parcel holds an int type code followed by the channel string, and the Parcel
 * constructor reads them back in that order. The no-arg or one-arg constructor can leave either
 * field null.
 */
package io.rong.imlib.params;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.ToStringHelper;
import io.rong.imlib.model.Conversation.ConversationType;

public class ConversationTypeFilter implements Parcelable {

    private ConversationType type;
    /**
     * Android's writeString and readString keep a null string as null, so an unset channelId is
     * preserved through the parcel.
     */
    private String channelId;

    public ConversationTypeFilter() {
    }

    public ConversationTypeFilter(ConversationType type) {
        this.type = type;
    }

    public ConversationTypeFilter(ConversationType type, String channelId) {
        this.type = type;
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public ConversationType getType() {
        return type;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ConversationTypeFilter{");
        sb.append("type=").append(type);
        // The opening quote is appended here, and the helper is passed the closing "'}" so the
        // value appears between quotes.
        sb.append(", channelId='");
        return ToStringHelper.appendStringField(sb, channelId, "'}");
    }

    /* Parcelable implementation begin */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type crosses the parcel as its getValue() code, not its ordinal, and is rebuilt with
        // ConversationType.setValue. Both sides must agree on those codes. An unset type is sent as NONE.
        dest.writeInt((type != null ? type : ConversationType.NONE).getValue());
        dest.writeString(channelId);
    }

    public ConversationTypeFilter(Parcel in) {
        // A null type does not come back as null: the writer sent NONE's code, so this yields
        // whatever setValue maps that code to.
        type = ConversationType.setValue(ParcelUtils.readIntFromParcel(in));
        channelId = in.readString();
    }

    public static final Creator<ConversationTypeFilter> CREATOR = new Creator<ConversationTypeFilter>() {
        @Override
        public ConversationTypeFilter createFromParcel(Parcel source) {
            return new ConversationTypeFilter(source);
        }

        @Override
        public ConversationTypeFilter[] newArray(int size) {
            return new ConversationTypeFilter[size];
        }
    };

    /* Parcelable implementation end */

}
