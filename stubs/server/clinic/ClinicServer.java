// Stand-in for the clinic's server, which can't be had: a small working WebSocket + HTTP server,
// written from what the app sends and expects. MockWebServer does the HTTP and WebSocket work.
package clinic;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Teams (each one channel), staff, single-use invites, reusable team codes and the quick lists, in
 * memory; phones talk JSON text frames and binary voice frames over /ws. Files come from a folder.
 */
public final class ClinicServer extends Dispatcher {

    static final class Team {
        String id, name, color;
    }

    static final class Staff {
        String id, name, team, key;
        boolean manager, byCode;
        Phone phone;
        final List<JSONObject> held = new ArrayList<>();
    }

    static final class Invite {
        String token, name, team, staffId;
        boolean manager;
    }

    private final MockWebServer web = new MockWebServer();
    private final File files;
    private final SecureRandom random = new SecureRandom();
    private final List<Team> teams = new ArrayList<>();
    private final List<Staff> staff = new ArrayList<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();
    /** Team codes: token to team id. */
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, String> messageSenders = new LinkedHashMap<>();
    private JSONArray quickMessages = new JSONArray();
    private JSONArray quickReplies = new JSONArray();
    private int lastId;
    public final String teamCode;
    public final String managerInvite;

    public ClinicServer(File files) {
        this.files = files;
        addTeam("Front desk", "#1F6F5C");
        addTeam("Nurses", "#2F5DA8");
        teamCode = token();
        codes.put(teamCode, teams.get(0).id);
        quickMessages.put("Please come to reception").put("Your patient is ready").put("Call me when you can");
        quickReplies.put("On my way").put("In 5 minutes").put("Can't now");
        managerInvite = invite("Manager", teams.get(0).id, true);
    }

    public String start() throws IOException {
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        System.out.println("Clinic server: " + url());
        System.out.println("Manager invite: " + link(managerInvite));
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    public static String link(String token) {
        return "https://invites.example/i/" + token;
    }

    /** Closes the phones' sockets, then the server. */
    public void close() throws IOException {
        synchronized (this) {
            for (Staff person : staff) {
                if (person.phone != null) {
                    person.phone.socket.close(1001, "The clinic server stopped.");
                }
            }
        }
        web.shutdown();
    }

    /** A single-use invite for a new person; returns its token. */
    public synchronized String invite(String name, String teamId, boolean manager) {
        Invite invite = new Invite();
        invite.token = token();
        invite.name = name;
        invite.team = teamId;
        invite.manager = manager;
        invites.put(invite.token, invite);
        return invite.token;
    }

    private String token() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return ByteString.of(bytes).base64Url();
    }

    private String nextId(String prefix) {
        return prefix + (++lastId);
    }

    private Team addTeam(String name, String color) {
        Team team = new Team();
        team.id = nextId("t");
        team.name = name;
        team.color = color;
        teams.add(team);
        return team;
    }

    private Team team(String id) {
        for (Team team : teams) {
            if (team.id.equals(id)) {
                return team;
            }
        }
        return null;
    }

    private Staff person(String id) {
        for (Staff person : staff) {
            if (person.id.equals(id)) {
                return person;
            }
        }
        return null;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("/ws".equals(path)) {
            return new MockResponse().withWebSocketUpgrade(new Phone());
        }
        try {
            File file = new File(files, path);
            if (files != null && file.isFile() && file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            }
        } catch (IOException ignored) {
        }
        return new MockResponse().setResponseCode(404);
    }

    /** One phone's socket. */
    final class Phone extends WebSocketListener {
        WebSocket socket;
        Staff staff;
        String channel;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                handle(this, new JSONObject(text));
            } catch (JSONException e) {
                send(this, json("t", "error", "text", "That request didn't parse."));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            relay(this, bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            offline(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            offline(this);
        }
    }

    public static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static void send(Phone phone, JSONObject json) {
        phone.socket.send(json.toString());
    }

    /** Sends to the person's phone, or holds it until they are back; true when sent. */
    private boolean deliver(Staff person, JSONObject json) {
        if (person.phone != null) {
            send(person.phone, json);
            return true;
        }
        person.held.add(json);
        return false;
    }

    private static void close(Phone phone, String reason) {
        phone.staff = null;
        phone.socket.close(4000, reason);
    }

    private synchronized void offline(Phone phone) {
        if (phone.staff != null && phone.staff.phone == phone) {
            phone.staff.phone = null;
            phone.staff = null;
            broadcastUsers();
        }
    }

    private synchronized void relay(Phone from, ByteString frame) {
        if (from.staff == null) {
            return;
        }
        for (Staff person : staff) {
            if (person.phone != null && person.phone != from && from.channel.equals(person.phone.channel)) {
                person.phone.socket.send(frame);
            }
        }
    }

    private synchronized void handle(Phone phone, JSONObject request) throws JSONException {
        String type = request.optString("t");
        if (type.equals("join")) {
            join(phone, request.optString("invite"));
            return;
        }
        if (type.equals("hello")) {
            for (Staff person : staff) {
                if (person.key != null && person.key.equals(request.optString("key"))) {
                    welcome(phone, person);
                    return;
                }
            }
            phone.socket.close(4000, "You're no longer signed in. Ask your manager for a new invite.");
            return;
        }
        Staff me = phone.staff;
        if (me == null) {
            return;
        }
        switch (type) {
            case "logout":
                me.key = null;
                offline(phone);
                return;
            case "msg":
                Staff to = person(request.optString("to"));
                if (to == null) {
                    send(phone, json("t", "error", "text", "That person is no longer on the staff."));
                    return;
                }
                String id = request.optString("id");
                messageSenders.put(id, me.id);
                boolean sent = deliver(to, json("t", "msg", "id", id, "from", me.id, "name", me.name,
                        "text", request.optString("text"), "note", request.optString("note"),
                        "ts", System.currentTimeMillis() / 1000));
                send(phone, json("t", "status", "id", id, "status", sent ? "delivered" : "waiting"));
                return;
            case "reply":
                Staff sender = person(messageSenders.get(request.optString("id")));
                if (sender != null) {
                    deliver(sender, json("t", "reply", "id", request.optString("id"), "name", me.name,
                            "text", request.optString("text")));
                }
                return;
            case "channel":
                Team team = team(request.optString("id"));
                if (team == null) {
                    send(phone, json("t", "error", "text", "That team no longer exists."));
                    return;
                }
                me.team = team.id;
                phone.channel = team.id;
                send(phone, channel(team));
                broadcastUsers();
                return;
            case "talk":
                JSONObject talk = json("t", "talk", "id", me.id, "name", me.name, "on", request.optBoolean("on"));
                for (Staff person : staff) {
                    if (person.phone != null && person != me && phone.channel.equals(person.phone.channel)) {
                        send(person.phone, talk);
                    }
                }
                return;
            default:
                break;
        }
        if (!type.startsWith("admin")) {
            return;
        }
        if (!me.manager) {
            send(phone, json("t", "error", "text", "Only managers can change staff and teams."));
            return;
        }
        switch (type) {
            case "admin_save":
                save(phone, request);
                break;
            case "admin_change":
                Staff changed = person(request.optString("id"));
                if (changed != null) {
                    changed.name = request.optString("name");
                    move(changed, team(request.optString("cat")));
                }
                broadcastUsers();
                break;
            case "admin_invite":
                Invite invite = invites.get(invite(request.optString("name"), request.optString("cat"), false));
                invite.staffId = request.optString("id", null);
                send(phone, json("t", "invite", "link", link(invite.token), "name", invite.name));
                break;
            case "admin_remove":
                Staff removed = person(request.optString("id"));
                if (removed != null) {
                    remove(removed, "You were removed from the staff. Ask your manager for a new invite.");
                }
                broadcastUsers();
                break;
            case "admin_cancel_invite":
                invites.remove(request.optString("id"));
                break;
            case "admin_codes_off":
                codes.clear();
                for (Staff person : new ArrayList<>(staff)) {
                    if (person.byCode) {
                        remove(person, "Team codes were turned off. Ask your manager for a personal invite.");
                    }
                }
                broadcastUsers();
                break;
            default:
                break;
        }
        send(phone, admin());
    }

    private void join(Phone phone, String token) {
        Invite invite = invites.remove(token);
        String codeTeam = codes.get(token);
        Staff person;
        if (invite != null && invite.staffId != null && person(invite.staffId) != null) {
            person = person(invite.staffId);
        } else if (invite != null || codeTeam != null) {
            person = new Staff();
            person.id = nextId("p");
            person.team = invite != null ? invite.team : codeTeam;
            person.name = invite != null ? invite.name : team(codeTeam).name + " phone " + person.id;
            person.manager = invite != null && invite.manager;
            person.byCode = invite == null;
            staff.add(person);
        } else {
            phone.socket.close(4000, "This invite has been used or cancelled. Ask your manager for a new one.");
            return;
        }
        person.key = token();
        welcome(phone, person);
    }

    private void welcome(Phone phone, Staff person) {
        if (person.phone != null && person.phone != phone) {
            close(person.phone, "You logged in on another phone.");
        }
        person.phone = phone;
        phone.staff = person;
        phone.channel = person.team;
        send(phone, json("t", "welcome", "key", person.key, "id", person.id, "name", person.name));
        send(phone, channel(team(person.team)));
        send(phone, quick());
        broadcastUsers();
        List<JSONObject> held = new ArrayList<>(person.held);
        person.held.clear();
        for (JSONObject message : held) {
            send(phone, message);
            Staff sender = person(messageSenders.get(message.optString("id")));
            if (message.optString("t").equals("msg") && sender != null && sender.phone != null) {
                send(sender.phone, json("t", "status", "id", message.optString("id"), "status", "delivered"));
            }
        }
    }

    private void save(Phone phone, JSONObject request) {
        JSONArray categories = request.optJSONArray("categories");
        List<Team> kept = new ArrayList<>();
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            Team team = team(category.optString("id"));
            if (team == null) {
                team = new Team();
                team.id = nextId("t");
            }
            team.name = category.optString("name");
            team.color = category.optString("color");
            kept.add(team);
        }
        if (kept.isEmpty()) {
            send(phone, json("t", "error", "text", "Keep at least one team."));
            return;
        }
        teams.clear();
        teams.addAll(kept);
        for (Staff person : staff) {
            if (team(person.team) == null) {
                move(person, kept.get(0));
            } else if (person.phone != null && team(person.phone.channel) != null) {
                send(person.phone, channel(team(person.phone.channel)));
            }
        }
        for (Invite invite : invites.values()) {
            invite.team = team(invite.team) == null ? kept.get(0).id : invite.team;
        }
        codes.replaceAll((token, teamId) -> team(teamId) == null ? kept.get(0).id : teamId);
        JSONObject quick = request.optJSONObject("quick");
        if (quick != null) {
            quickMessages = quick.optJSONArray("messages");
            quickReplies = quick.optJSONArray("replies");
        }
        for (Staff person : staff) {
            if (person.phone != null) {
                send(person.phone, quick());
            }
        }
        broadcastUsers();
        send(phone, json("t", "admin_saved"));
    }

    /** Puts the person in another team and tells their phone. */
    private void move(Staff person, Team team) {
        if (team == null || team.id.equals(person.team)) {
            return;
        }
        person.team = team.id;
        if (person.phone != null) {
            send(person.phone, json("t", "move", "id", team.id, "name", team.name));
        }
    }

    private void remove(Staff person, String reason) {
        staff.remove(person);
        if (person.phone != null) {
            close(person.phone, reason);
        }
    }

    private static JSONObject channel(Team team) {
        return json("t", "channel", "id", team.id, "name", team.name, "color", team.color);
    }

    private JSONObject quick() {
        return json("t", "quick", "messages", quickMessages, "replies", quickReplies);
    }

    private void broadcastUsers() {
        JSONArray users = new JSONArray();
        for (Staff person : staff) {
            Team team = team(person.team);
            users.put(json("id", person.id, "name", person.name, "group", team == null ? "" : team.name,
                    "online", person.phone != null));
        }
        for (Staff person : staff) {
            if (person.phone != null) {
                send(person.phone, json("t", "users", "users", users));
            }
        }
    }

    private JSONObject admin() {
        JSONArray categories = new JSONArray();
        for (Team team : teams) {
            categories.put(json("id", team.id, "name", team.name, "color", team.color));
        }
        JSONArray people = new JSONArray();
        int phones = 0;
        for (Staff person : staff) {
            people.put(json("id", person.id, "name", person.name, "cat", person.team,
                    "manager", person.manager, "online", person.phone != null));
            phones += person.byCode ? 1 : 0;
        }
        JSONArray waiting = new JSONArray();
        for (Invite invite : invites.values()) {
            waiting.put(json("id", invite.token, "name", invite.name, "cat", invite.team));
        }
        return json("t", "admin", "categories", categories, "staff", people, "invites", waiting,
                "codes", !codes.isEmpty(), "phones", phones,
                "quick", json("messages", quickMessages, "replies", quickReplies));
    }
}
