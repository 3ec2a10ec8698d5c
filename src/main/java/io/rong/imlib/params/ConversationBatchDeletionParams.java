/*
 * Holds the list of conversations to delete in one batch, plus two flags (deleteRemotely and
 * deleteMessages), and carries them between processes as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order: the typed identifier list first, then one
 * byte per flag in that order. Both flags default to false, so the no-arg and one-arg constructors
 * leave them off unless the setters change them.
 */
package io.rong.imlib.params;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.ToStringHelper;
import io.rong.imlib.model.ConversationIdentifier;

import java.util.List;

public class ConversationBatchDeletionParams implements Parcelable {

    /**
     * This may be null after the no-arg constructor. Android's writeTypedList writes a null list
     * as length -1, which createTypedArrayList reads back as null, so null survives the round
     * trip.
     */
    private List<ConversationIdentifier> identifiers;
    private boolean deleteRemotely;
    private boolean deleteMessages;

    public ConversationBatchDeletionParams() {
    }

    public ConversationBatchDeletionParams(List<ConversationIdentifier> identifiers) {
        this.identifiers = identifiers;
    }

    public ConversationBatchDeletionParams(List<ConversationIdentifier> identifiers,
        boolean deleteRemotely, boolean deleteMessages) {
        this.identifiers = identifiers;
        this.deleteRemotely = deleteRemotely;
        this.deleteMessages = deleteMessages;
    }

    public List<ConversationIdentifier> getIdentifiers() {
        return identifiers;
    }

    public boolean isDeleteMessages() {
        return deleteMessages;
    }

    public boolean isDeleteRemotely() {
        return deleteRemotely;
    }

    public void setDeleteMessages(boolean deleteMessages) {
        this.deleteMessages = deleteMessages;
    }

    public void setDeleteRemotely(boolean deleteRemotely) {
        this.deleteRemotely = deleteRemotely;
    }

    public void setIdentifiers(List<ConversationIdentifier> identifiers) {
        this.identifiers = identifiers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ConversationBatchDeletionParams{");
        sb.append("identifiers=").append(identifiers);
        sb.append(", deleteRemotely=").append(deleteRemotely);
        sb.append(", deleteMessages=");
        return ToStringHelper.appendBooleanField(sb, deleteMessages, '}');
    }

    /* Parcelable implementation begin */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(identifiers);
        // Each flag travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (deleteRemotely ? 1 : 0));
        dest.writeByte((byte) (deleteMessages ? 1 : 0));
    }

    public ConversationBatchDeletionParams(Parcel in) {
        // The reads must mirror writeToParcel exactly; swapping the two flag reads would silently
        // exchange deleteRemotely and deleteMessages.
        identifiers = in.createTypedArrayList(ConversationIdentifier.CREATOR);
        deleteRemotely = in.readByte() != 0;
        deleteMessages = in.readByte() != 0;
    }

    public static final Creator<ConversationBatchDeletionParams> CREATOR = new Creator<ConversationBatchDeletionParams>() {
        @Override
        public ConversationBatchDeletionParams createFromParcel(Parcel source) {
            return new ConversationBatchDeletionParams(source);
        }

        @Override
        public ConversationBatchDeletionParams[] newArray(int size) {
            return new ConversationBatchDeletionParams[size];
        }
    };

    /* Parcelable implementation end */

}
