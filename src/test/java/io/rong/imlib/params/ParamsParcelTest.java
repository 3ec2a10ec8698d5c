/*
 * Checks that each conversation params class keeps all its fields after being written to an
 * Android Parcel and rebuilt through its CREATOR, by comparing toString output. One test uses
 * fully set values, the other default-constructed ones.
 */
package io.rong.imlib.params;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.ConversationIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParamsParcelTest {

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel in finally even if reading throws. The object returned is rebuilt from the parcel
     * bytes alone.
     */
    private static <T extends Parcelable> T cross(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void eachParamsClassCrossesParcelWithEveryField() {
        // The second identifier has a null channelId, which must survive as null and prints as
        // 'null'.
        ConversationBatchDeletionParams deletion = cross(new ConversationBatchDeletionParams(
                Arrays.asList(new ConversationIdentifier(ConversationType.GROUP, "g1", "news"),
                        new ConversationIdentifier(ConversationType.SYSTEM, "s9", null)),
                false, true), ConversationBatchDeletionParams.CREATOR);
        assertEquals("ConversationBatchDeletionParams{identifiers=["
                + "ConversationIdentifier{type=GROUP, targetId='g1', channelId='news'}, "
                + "ConversationIdentifier{type=SYSTEM, targetId='s9', channelId='null'}], "
                + "deleteRemotely=false, deleteMessages=true}", deletion.toString());

        // 1700000000123 is beyond int range, so startTime must cross as a full long.
        assertEquals("ConversationListOption{count=20, startTime=1700000000123, topPriority=true}",
                cross(new ConversationListOption(20, 1700000000123L, true),
                        ConversationListOption.CREATOR).toString());

        assertEquals("ConversationTypeFilter{type=CUSTOMER_SERVICE, channelId='c2'}",
                cross(new ConversationTypeFilter(ConversationType.CUSTOMER_SERVICE, "c2"),
                        ConversationTypeFilter.CREATOR).toString());

        // This class is filled through setters, so the parcel must carry values set after
        // construction.
        GetUnreadMentionMeConversationListParams mention = new GetUnreadMentionMeConversationListParams();
        mention.setConversationTypes(Arrays.asList(ConversationType.CHAT_ROOM, ConversationType.PRIVATE));
        mention.setTopPriority(true);
        mention.setTimestamp(42L);
        mention.setCount(7);
        assertEquals("GetUnreadMentionMeConversationListParams{conversationTypes=[CHAT_ROOM, PRIVATE], "
                        + "topPriority=true, timestamp=42, count=7}",
                cross(mention, GetUnreadMentionMeConversationListParams.CREATOR).toString());
    }

    @Test
    public void paramsLeftUnsetStillCrossParcel() {
        // An unset type list comes back as an empty list, and an unset filter type comes back as
        // NONE.
        assertEquals("GetUnreadMentionMeConversationListParams{conversationTypes=[], topPriority=false, timestamp=0, count=0}",
                cross(new GetUnreadMentionMeConversationListParams(), GetUnreadMentionMeConversationListParams.CREATOR).toString());
        assertEquals("ConversationTypeFilter{type=NONE, channelId='null'}",
                cross(new ConversationTypeFilter(), ConversationTypeFilter.CREATOR).toString());
    }
}
