package supportdesk;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the hosted customer-support desk and its client library (not to be had). Keeps the
 * device's one conversation in memory: each support push handed over is an unread agent message,
 * opening the conversation screen reads them. Screens are plain dialogs listing the metadata they
 * were opened with; the unread count is fetched as a Task.
 */
public final class SupportDesk {

    private static String pushToken;
    private static final List<Map<String, String>> messages = new ArrayList<>();
    private static int unreadCount;

    private SupportDesk() {
    }

    public static void registerPushToken(String token) {
        pushToken = token;
    }

    /** The push token the desk sends its pushes to. */
    public static String getPushToken() {
        return pushToken;
    }

    public static void handlePush(Map<String, String> data) {
        messages.add(new HashMap<>(data));
        unreadCount++;
    }

    public static Task<Integer> fetchUnreadCount() {
        return Tasks.forResult(unreadCount);
    }

    public static void showConversation(Activity activity, Map<String, Object> metadata, int theme) {
        StringBuilder text = describe(metadata);
        for (Map<String, String> message : messages) {
            text.append('\n').append(message);
        }
        unreadCount = 0;
        show(activity, "Conversation", text, theme);
    }

    public static void showFAQs(Activity activity, Map<String, Object> metadata, int theme) {
        show(activity, "FAQs", describe(metadata), theme);
    }

    private static StringBuilder describe(Map<String, Object> metadata) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        return text;
    }

    private static void show(Activity activity, String title, CharSequence text, int theme) {
        AlertDialog dialog = (theme > 0 ? new AlertDialog.Builder(activity, theme) : new AlertDialog.Builder(activity))
                .setTitle(title)
                .setMessage(text)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }
}
