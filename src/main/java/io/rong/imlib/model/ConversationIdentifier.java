/*
 * Carries one conversation's type, target id and channel id across process bounds through Parcel.
 * writeToParcel and the Parcel constructor must use the same fields in the same order: the type's
 * int code first, then targetId, then channelId. Any change to one side has to be mirrored in the
 * other. toString builds its text in a StringBuilder and lets ToStringHelper append the last field
 * and the closing characters.
 */
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.ToStringHelper;
import io.rong.imlib.model.Conversation.ConversationType;

/**
 * Parcelable identity of one conversation: its type, target id and optional channel id.
 */
public class ConversationIdentifier implements Parcelable {

    private ConversationType type;
    private String targetId;
    private String channelId;

    public ConversationIdentifier(ConversationType type, String targetId, String channelId) {
        this.type = type;
        this.targetId = targetId;
        this.channelId = channelId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ConversationIdentifier{");
        sb.append("type=").append(type);
        sb.append(", targetId='").append(targetId).append('\'');
        sb.append(", channelId='");
        // A null channelId is appended as the text null, giving channelId='null'}.
        return ToStringHelper.appendStringField(sb, channelId, "'}");
    }

    /* Parcelable implementation begin */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type crosses as its getValue() code, as in ConversationTypeFilter.
        dest.writeInt(type.getValue());
        // Written after the int code; the Parcel constructor reads the strings back in this same
        // order.
        dest.writeString(targetId);
        dest.writeString(channelId);
    }

    public ConversationIdentifier(Parcel in) {
        // An unknown code falls back to NONE, so a code of 9 reads back as NONE rather than
        // failing.
        type = ConversationType.setValue(ParcelUtils.readIntFromParcel(in));
        targetId = in.readString();
        channelId = in.readString();
    }

    /**
     * Parcel looks up this public static field by the name CREATOR to rebuild instances.
     */
    public static final Creator<ConversationIdentifier> CREATOR = new Creator<ConversationIdentifier>() {
        @Override
        public ConversationIdentifier createFromParcel(Parcel source) {
            return new ConversationIdentifier(source);
        }

        @Override
        public ConversationIdentifier[] newArray(int size) {
            // The array's slots start out null; Parcel fills them.
            return new ConversationIdentifier[size];
        }
    };

    /* Parcelable implementation end */

}
