package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Group endpoints (groups/*) as CreateGroupRequest, EditGroupRequest, DeleteGroupRequest,
 * GroupInfoRequest, CreateJoinCodeRequest, GroupJoinTask and GroupLeaveTask call them, with the
 * GroupResponse and GroupInfoResponse fields they read. Only the owner may edit, delete or make a
 * join code; a join code is valid for JOIN_CODE_VALIDITY_MILLIS. Each member's sync data holds the
 * group's row (the groups table of SyncData), written on each change.
 */
final class GroupRoutes {

    static final long JOIN_CODE_VALIDITY_MILLIS = 24 * 60 * 60 * 1000L;

    private static final class Group {
        String id;
        String name;
        String description;
        String ownerId;
        long created;
        long modified;
        String joinCode;
        long joinCodeExpires;
        /** Member names by user id, the owner first. */
        final Map<String, String> members = new LinkedHashMap<>();
    }

    private static final Map<String, Group> groups = new HashMap<>();
    private static final Random random = new Random();
    private static int nextId;

    private GroupRoutes() {
    }

    static void register() {
        synchronized (GroupRoutes.class) {
            groups.clear();
            nextId = 1;
        }
        BackendServer.route("POST", "/groups/add", GroupRoutes::add);
        BackendServer.route("POST", "/groups/edit/{id}", GroupRoutes::edit);
        BackendServer.route("GET", "/groups/delete/{id}", call -> ownGroup(call, true, group -> {
            groups.remove(group.id);
            for (String member : group.members.keySet()) {
                journal(group, member);
            }
            call.reply(200, "text/plain", new byte[0]);
        }));
        BackendServer.route("GET", "/groups/info/{id}", call -> ownGroup(call, false, group -> call.json(info(group))));
        BackendServer.route("GET", "/groups/create_join_code/{id}", call -> ownGroup(call, true, group -> {
            group.joinCode = String.format("%06d", random.nextInt(1000000));
            group.joinCodeExpires = System.currentTimeMillis() + JOIN_CODE_VALIDITY_MILLIS;
            call.json(info(group));
        }));
        BackendServer.route("POST", "/groups/join", GroupRoutes::join);
        BackendServer.route("GET", "/groups/leave/{id}", call -> ownGroup(call, false, group -> {
            group.members.remove(AccountRoutes.user(call).id);
            journal(group, AccountRoutes.user(call).id);
            call.reply(200, "text/plain", new byte[0]);
        }));
    }

    private interface GroupAction {
        void run(Group group) throws IOException;
    }

    /**
     * Runs the action on the group of the path for its signed-in member (the owner when
     * ownerOnly), else answers the error the app knows.
     */
    private static void ownGroup(BackendServer.Call call, boolean ownerOnly, GroupAction action) throws IOException {
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        synchronized (GroupRoutes.class) {
            Group group = groups.get(call.pathParam("id"));
            if (group == null || !group.members.containsKey(user.id)) {
                call.error(404, "GroupNotFound");
            } else if (ownerOnly && !group.ownerId.equals(user.id)) {
                call.error(403, "NotGroupOwner");
            } else {
                action.run(group);
            }
        }
    }

    /** The member's shown name from the optional first and last name, null when neither is sent. */
    private static String memberName(Map<String, String> form) {
        String name = (nonNull(form.get("user_first_name")) + " " + nonNull(form.get("user_last_name"))).trim();
        return name.isEmpty() ? null : name;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    private static void add(BackendServer.Call call) throws IOException {
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        Map<String, String> form = call.form();
        if (form.get("name") == null || form.get("name").trim().isEmpty()) {
            call.error(400, "NameRequired");
            return;
        }
        synchronized (GroupRoutes.class) {
            for (Group other : groups.values()) {
                if (other.ownerId.equals(user.id) && other.name.equals(form.get("name"))) {
                    call.error(400, "DuplicateName");
                    return;
                }
            }
            Group group = new Group();
            group.id = String.valueOf(nextId++);
            group.name = form.get("name");
            group.description = form.get("description");
            group.ownerId = user.id;
            group.created = group.modified = System.currentTimeMillis();
            String name = memberName(form);
            group.members.put(user.id, name != null ? name : user.email);
            groups.put(group.id, group);
            journal(group, user.id);
            call.json(response(group, "owner"));
        }
    }

    private static void edit(BackendServer.Call call) throws IOException {
        Map<String, String> form = call.form();
        ownGroup(call, true, group -> {
            if (form.get("name") == null || form.get("name").trim().isEmpty()) {
                call.error(400, "NameRequired");
                return;
            }
            group.name = form.get("name");
            group.description = form.get("description");
            group.modified = System.currentTimeMillis();
            for (String member : group.members.keySet()) {
                journal(group, member);
            }
            call.json(response(group, "owner"));
        });
    }

    private static void join(BackendServer.Call call) throws IOException {
        AccountRoutes.User user = AccountRoutes.requireUser(call);
        if (user == null) {
            return;
        }
        Map<String, String> form = call.form();
        String code = form.get("joincode");
        if (code == null || code.isEmpty()) {
            call.error(400, "JoinCodeRequired");
            return;
        }
        String name = memberName(form);
        if (name == null) {
            call.error(400, "UserNameNotSet");
            return;
        }
        synchronized (GroupRoutes.class) {
            for (Group group : groups.values()) {
                if (code.equals(group.joinCode)) {
                    if (System.currentTimeMillis() > group.joinCodeExpires) {
                        call.error(400, "JoinCodeExpired");
                    } else if (group.members.containsKey(user.id)) {
                        call.error(400, "AlreadyMember");
                    } else {
                        group.members.put(user.id, name);
                        journal(group, user.id);
                        call.json(response(group, "active"));
                    }
                    return;
                }
            }
        }
        call.error(404, "GroupNotFound");
    }

    /** The ids of the groups that the user is a member of. */
    static synchronized Set<String> groupIds(String userId) {
        Set<String> ids = new HashSet<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(userId)) {
                ids.add(group.id);
            }
        }
        return ids;
    }

    /**
     * The group's row in the member's sync data, with the member's status (owner or active), so
     * that a sync download keeps it; a deleted entry once the group is gone or the member left.
     */
    private static void journal(Group group, String memberId) {
        JsonObject row = new JsonObject();
        row.addProperty("id", group.id);
        if (!groups.containsKey(group.id) || !group.members.containsKey(memberId)) {
            row.addProperty("deleted", true);
        } else {
            row.addProperty("user_id", group.ownerId);
            row.addProperty("group_name", group.name);
            row.addProperty("group_description", group.description);
            row.addProperty("created_timestamp", String.valueOf(group.created));
            row.addProperty("membership_status", group.ownerId.equals(memberId) ? "owner" : "active");
            row.addProperty("sync_method", "replace");
        }
        BackendState.putInJournal(memberId, "groups", group.id, row);
    }

    /** The group as GroupResponse reads it; status is the caller's membership, owner or active. */
    private static String response(Group group, String status) {
        Map<String, Object> body = new HashMap<>();
        body.put("id", group.id);
        body.put("name", group.name);
        body.put("description", group.description);
        body.put("status", status);
        body.put("timestamp", String.valueOf(group.modified));
        body.put("created_timestamp", String.valueOf(group.created));
        return BackendState.json(body);
    }

    private static String info(Group group) {
        List<Map<String, String>> members = new ArrayList<>();
        for (Map.Entry<String, String> member : group.members.entrySet()) {
            Map<String, String> item = new HashMap<>();
            item.put("name", member.getValue());
            item.put("status", member.getKey().equals(group.ownerId) ? "owner" : "member");
            members.add(item);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("id", group.id);
        body.put("join_code", group.joinCode);
        body.put("join_code_time_remaining", group.joinCode == null ? 0
                : Math.max(0, group.joinCodeExpires - System.currentTimeMillis()));
        body.put("members", members);
        return BackendState.json(body);
    }
}
