// Stand-in for Intercom's UnreadConversationCountListener (see Intercom.java for why).
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {

    void onCountUpdate(int unreadCount);
}
