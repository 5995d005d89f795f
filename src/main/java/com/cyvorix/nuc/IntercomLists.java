/*
 * Keeps the friend, group, device and system-notice data for the intercom page and shows it as a
 * row of entry links, each of which opens a list dialog. A click on an entry looks up the live
 * client, sends the matching requests and opens a Sheet. The Sheet's render lambda reads only this
 * class's cached fields plus the client's group getters. The client's answers arrive through the
 * on* methods on the main thread. Each one replaces its field and calls refresh(), which refills
 * every open Sheet and updates the pending counts on the friend and group entries. Actions go
 * through ask, choose and confirm dialogs that call the client directly, and their outcomes come
 * back as toasts through onAction.
 */
package com.cyvorix.nuc;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvorix.nuc.quanemex.QuanemexClient;
import com.cyvorix.nuc.quanemex.QuanemexClient.Device;
import com.cyvorix.nuc.quanemex.QuanemexClient.Friend;
import com.cyvorix.nuc.quanemex.QuanemexClient.FriendInvite;
import com.cyvorix.nuc.quanemex.QuanemexClient.GroupInvite;
import com.cyvorix.nuc.quanemex.QuanemexClient.GroupResult;
import com.cyvorix.nuc.quanemex.QuanemexClient.Member;
import com.cyvorix.nuc.quanemex.QuanemexClient.UserInfo;
import com.cyvorix.nuc.quanemex.QuanemexProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * 对讲页的好友、群组、设备与通知：一排入口，点开是列表对话框，动作用输入与选择对话框。
 * 对讲页把客户端的这些回调交给本类（主线程）：结果先记下，再重填每个打开着的列表；
 * 动作结果（客户端给的提示）用 Toast 显示。
 */
final class IntercomLists {

    private static final int INK = 0xFF001430;
    private static final int DIM = 0xFF5F6B7A;
    private static final int ACTION = 0xFF007AFF;
    /**
     * The index into this array is the burst type: requestChangeBurstType is sent the picked
     * index, and showGroup labels a group's burst type by indexing here, with out-of-range values
     * shown as unknown.
     */
    private static final String[] BURST = {"排队", "抢麦", "打断"};
    /**
     * QUALITY and QUALITY_NAME are parallel arrays, so index i of one names index i of the other;
     * indexOf maps a group's quality back to its index, and -1 is rendered as unknown.
     */
    private static final int[] QUALITY = {QuanemexProto.AUDIO_LOW, QuanemexProto.AUDIO_MIDDLE, QuanemexProto.AUDIO_HIGH};
    private static final String[] QUALITY_NAME = {"低", "中", "高"};
    /**
     * These are sent as answers to invites and joins, and status() also compares an invite status
     * against them: 0 reads as pending, ACCEPT as agreed, and any other value as refused.
     */
    private static final int ACCEPT = 1, REFUSE = 2;

    private final Context ctx;
    /** 放在对讲页上的入口：好友、群组（带待处理的申请数）、设备、通知。 */
    final LinearLayout entries;
    private final TextView friendsEntry, groupsEntry;
    /**
     * Sheets currently showing. A Sheet adds itself when constructed and removes itself when
     * dismissed, and refresh() walks this list to redraw them.
     */
    private final List<Sheet> open = new ArrayList<>();

    /**
     * The callbacks replace these lists wholesale rather than merging into them; system is the
     * only list that onSystemNotices merges.
     */
    private List<Friend> friends = new ArrayList<>();
    private List<FriendInvite> friendInvites = new ArrayList<>();
    private List<UserInfo> users = new ArrayList<>();
    private List<GroupResult> found = new ArrayList<>();
    private List<GroupInvite> groupInvites = new ArrayList<>(), joins = new ArrayList<>();
    private List<Device> devices = new ArrayList<>();
    private List<String> system = new ArrayList<>();
    /**
     * Group ids taken from the session list in session order; the LinkedHashSet keeps that order
     * and drops repeated ids.
     */
    private final Set<Long> groups = new LinkedHashSet<>();
    /**
     * names, numbers and sizes are filled by onGroupInfo, and onlineCount by onGroupOnline, all
     * keyed by group id; a missing key renders as a fallback name or as 0.
     */
    private final Map<Long, String> names = new HashMap<>(), numbers = new HashMap<>();
    private final Map<Long, Integer> sizes = new HashMap<>(), onlineCount = new HashMap<>();
    private final Map<Long, List<Member>> members = new HashMap<>();
    /**
     * online holds the member ids reported online per group; it is kept separate from active,
     * which has no group.
     */
    private final Map<Long, List<Long>> online = new HashMap<>(), blacklist = new HashMap<>();
    private final Map<Long, List<String>> notices = new HashMap<>(), changeLog = new HashMap<>();
    /** 刚有活动的人；已要过名片的人、已要过资料的群。 */
    private final Set<Long> active = new HashSet<>(), asked = new HashSet<>(), askedGroups = new HashSet<>();

    IntercomLists(Context ctx) {
        this.ctx = ctx;
        entries = new LinearLayout(ctx);
        entries.setGravity(Gravity.CENTER_VERTICAL);
        // Only the friend and group entries are kept, because their labels change with pending
        // counts; the device and notice entries keep fixed labels.
        friendsEntry = entry("好友", this::showFriends);
        groupsEntry = entry("群组", this::showGroups);
        entry("设备", this::showDevices);
        entry("通知", this::showSystem);
    }

    private TextView entry(String label, Consumer<QuanemexClient> open) {
        TextView t = new TextView(ctx);
        t.setText(label);
        t.setTextColor(ACTION);
        t.setPadding(0, dp(6), dp(20), dp(6));
        // The client is looked up again on each click rather than cached, so the entry uses
        // whatever service exists at that moment and shows the error toast when there is none.
        t.setOnClickListener(v -> {
            QuanemexClient c = client();
            if (c != null) open.accept(c);
            else Toast.makeText(ctx, R.string.ic_state_error, Toast.LENGTH_SHORT).show();
        });
        entries.addView(t);
        return t;
    }

    private static QuanemexClient client() {
        // Returns null when no IntercomService instance exists.
        IntercomService s = IntercomService.get();
        return s == null ? null : s.client();
    }

    // ── 好友 ──

    private void showFriends(QuanemexClient c) {
        // The requests go out before the sheet opens, so the first draw shows cached data; the
        // sheet is redrawn when onFriends or onFriendInvites arrive.
        c.requestFriends();
        c.requestFriendInvites();
        sheet("好友", s -> {
            s.note("我：" + c.myNick() + "（" + c.myNumber() + "）");
            // Search results come back through onUserSearch, which opens or refills the 查找结果
            // sheet.
            s.action("查找用户，加好友", () -> ask("查找用户", "账号或其中几个字", "", false, c::searchUser));
            s.action("好友申请（" + pending(friendInvites) + " 条待处理）", () -> showFriendInvites(c));
            for (Friend f : friends) {
                // Status 1 is shown as online, and the remark is appended only when it is
                // non-empty; tapping a friend asks for confirmation before deleting.
                s.row(f.nick + "（" + f.number + "）" + (f.status == 1 ? " · 在线" : "") + (f.remark.isEmpty() ? "" : "  " + f.remark),
                        () -> confirm("删除好友 " + f.nick + "？", () -> c.deleteFriend(f.userId)));
            }
            if (friends.isEmpty()) s.note("还没有好友");
        });
    }

    private void showFriendInvites(QuanemexClient c) {
        c.requestFriendInvites();
        sheet("好友申请", s -> {
            for (FriendInvite i : friendInvites) {
                // Only pending invites (status 0) get a click handler, and answered ones get a
                // null click and stay inert. The choice index maps 0 to ACCEPT and 1 to REFUSE.
                s.row(i.nick + "（" + i.number + "）" + (i.detail.isEmpty() ? "" : "：" + i.detail) + " · " + status(i.status),
                        i.status != 0 ? null : () -> choose("好友申请：" + i.nick, new String[]{"同意", "拒绝"},
                                w -> c.answerFriend(i.inviterId, w == 0 ? ACCEPT : REFUSE)));
            }
            if (friendInvites.isEmpty()) s.note("没有好友申请");
        });
    }

    private void showUsers(QuanemexClient c) {
        // Opened from onUserSearch rather than from an entry, so nothing is requested here; the
        // results are already stored in users.
        sheet("查找结果", s -> {
            for (UserInfo u : users) {
                // blankOk is true, so an empty note is accepted and passed on as an empty trimmed
                // string.
                s.row(u.nick + "（" + u.number + "）", () -> ask("加 " + u.nick + " 为好友", "附言（可空）", "", true,
                        note -> c.inviteFriend(u.userId, note)));
            }
            if (users.isEmpty()) s.note("没有找到用户");
        });
    }

    // ── 群组 ──

    private void showGroups(QuanemexClient c) {
        c.requestGroupInvites();
        c.requestGroupJoins();
        sheet("群组", s -> {
            // The group is created with an empty member array, so only the creator is named in the
            // request.
            s.action("建群", () -> ask("建群", "群名称", "", false, n -> c.requestCreateGroup(n, new long[0])));
            s.action("查找群，申请加入", () -> ask("查找群", "群名或群号", "", false, c::searchGroup));
            s.action("入群邀请（" + waiting(groupInvites) + " 条待处理）", () -> showGroupInvites(c));
            s.action("入群申请（" + waiting(joins) + " 条待处理）", () -> showJoins(c));
            // The member count shows 0 until onGroupInfo has reported a size for that group.
            for (long g : groups) s.row(groupName(g) + "（" + sizes.getOrDefault(g, 0) + " 人）", () -> showGroup(c, g));
            if (groups.isEmpty()) s.note("没有加入群");
        });
    }

    private void showFound(QuanemexClient c) {
        sheet("找到的群", s -> {
            for (GroupResult g : found) {
                // The description goes on a second line only when it is non-empty; tapping a group
                // asks for an optional note and sends the join request.
                s.row(g.name + " · 群号 " + g.number + " · " + g.members + " 人" + (g.desc.isEmpty() ? "" : "\n" + g.desc),
                        () -> ask("申请加入 " + g.name, "附言（可空）", "", true, note -> c.joinGroup(g.id, note)));
            }
            if (found.isEmpty()) s.note("没有找到群");
        });
    }

    private void showGroupInvites(QuanemexClient c) {
        c.requestGroupInvites();
        sheet("入群邀请", s -> {
            for (GroupInvite i : groupInvites) {
                s.row(groupName(i.groupId) + " · " + i.nick + " 邀请 · " + status(i.status),
                        i.status != 0 ? null : () -> choose("加入 " + groupName(i.groupId) + "？", new String[]{"接受", "谢绝"}, w -> {
                            // The invite list is fetched again right after answering, so the row's
                            // status changes once onGroupInvites arrives.
                            c.answerGroupInvite(i.groupId, i.inviterId, w == 0 ? ACCEPT : REFUSE);
                            c.requestGroupInvites();
                        }));
            }
            if (groupInvites.isEmpty()) s.note("没有入群邀请");
        });
    }

    private void showJoins(QuanemexClient c) {
        c.requestGroupJoins();
        sheet("入群申请", s -> {
            for (GroupInvite i : joins) {
                s.row(i.nick + " 申请加入 " + groupName(i.groupId) + (i.detail.isEmpty() ? "" : "：" + i.detail) + " · " + status(i.status),
                        i.status != 0 ? null : () -> choose(i.nick + " 申请加入", new String[]{"同意", "拒绝"}, w -> {
                            // As with invites, the join list is refetched after the answer so the
                            // answered row stops offering a choice.
                            c.answerGroupJoin(i.groupId, i.inviterId, w == 0 ? ACCEPT : REFUSE);
                            c.requestGroupJoins();
                        }));
            }
            if (joins.isEmpty()) s.note("没有入群申请");
        });
    }

    /** 一个群：资料与设置（点按修改）、成员（点按管理）、邀请、公告、黑名单、变动记录。 */
    private void showGroup(QuanemexClient c, long g) {
        // Info and online count are requested each time the sheet opens. The render reads the
        // group's settings from the client's getters and reads members, sizes and online data from
        // this class.
        c.requestGroupInfo(g);
        c.requestOnlineMembers(g);
        sheet("群资料", s -> {
            // quality becomes -1 when the client's value is not in QUALITY, and that renders as
            // 未知.
            int burst = c.groupBurstType(g), quality = indexOf(QUALITY, c.groupQuality(g));
            boolean open = c.groupPublicType(g) == QuanemexProto.PUBLIC_OPEN, shut = c.groupShutup(g) != 0;
            boolean broadcast = c.groupBroadcast(g) == QuanemexProto.BROADCAST_STATUS_OPEN;
            s.dialog.setTitle(groupName(g));
            // Uses the client's group number when it is non-zero, otherwise the number from
            // onGroupInfo, otherwise an empty string.
            s.note("群号 " + (c.groupNumber(g) != 0 ? c.groupNumber(g) : numbers.getOrDefault(g, "")) + " · " + sizes.getOrDefault(g, 0)
                    + " 人 · 在线 " + onlineCount.getOrDefault(g, 0) + " 人 · 群主 " + nick(c.groupOwner(g)));
            // Each setting passes its value in its own position of changeGroup and null in the
            // others. The order is name, description, public type, shut-up flag, a slot not used
            // here, quality, and new owner.
            s.action("群名：" + groupName(g), () -> ask("群名", "群名称", groupName(g), false,
                    n -> c.changeGroup(g, n, null, null, null, null, null, null)));
            s.action("简介：" + c.groupDesc(g), () -> ask("简介", "群简介", c.groupDesc(g), true,
                    d -> c.changeGroup(g, null, d, null, null, null, null, null)));
            s.action("对讲模式：" + (burst >= 0 && burst < BURST.length ? BURST[burst] : "未知"),
                    () -> choose("对讲模式", BURST, w -> c.requestChangeBurstType(g, w)));
            // Each tap sends the opposite of the value read at render time, and the label updates
            // once the next refresh redraws the sheet.
            s.action("公开（可被找到、申请加入）：" + (open ? "是" : "否"), () -> c.changeGroup(g, null, null,
                    open ? QuanemexProto.PUBLIC_CLOSE : QuanemexProto.PUBLIC_OPEN, null, null, null, null));
            // The shut-up flag is sent as 1 to switch all-member mute on and as 0 to switch it
            // off.
            s.action("全员禁言：" + (shut ? "开" : "关"), () -> c.changeGroup(g, null, null, null, shut ? 0 : 1, null, null, null));
            s.action("音质：" + (quality < 0 ? "未知" : QUALITY_NAME[quality]),
                    () -> choose("音质", QUALITY_NAME, w -> c.changeGroup(g, null, null, null, null, null, QUALITY[w], null)));
            s.action("群广播：" + (broadcast ? "开（" + nick(c.groupBroadcastId(g)) + "）" : "关"), () -> c.requestGroupBroadcast(g,
                    broadcast ? QuanemexProto.BROADCAST_STATUS_CLOSE : QuanemexProto.BROADCAST_STATUS_OPEN));
            s.action("邀请好友入群", () -> invite(c, g));
            s.action("群公告", () -> showNotices(c, g));
            s.action("黑名单", () -> showBlacklist(c, g));
            s.action("成员变动记录", () -> showChangeLog(c, g));
            s.note("成员");
            // unknown collects members who have no nickname yet. asked.add both checks and marks
            // each id, so every id joins a batch at most once.
            List<Long> unknown = new ArrayList<>();
            for (Member m : members.getOrDefault(g, Collections.emptyList())) {
                if (c.nickOf(m.userId).isEmpty() && asked.add(m.userId)) unknown.add(m.userId);
                // A member shows as online if they recently spoke anywhere (active) or appear in
                // this group's online list.
                boolean on = active.contains(m.userId) || online.getOrDefault(g, Collections.emptyList()).contains(m.userId);
                // The owner check comes first, so an owner whose type is admin is still labelled
                // as owner.
                s.row(nick(m.userId) + (m.userId == c.groupOwner(g) ? " · 群主" : m.type == QuanemexProto.MEMBER_ADMIN ? " · 管理员" : "")
                        + (on ? " · 在线" : "") + (m.shutup != 0 ? " · 禁言" : ""), () -> manage(c, g, m));
            }
            // One batched request per render; once nicknames arrive, the page's onUserInfos calls
            // refresh() and the rows redraw with names.
            if (!unknown.isEmpty()) c.requestMemberUserInfo(g, unknown);
        });
    }

    private void manage(QuanemexClient c, long g, Member m) {
        boolean admin = m.type == QuanemexProto.MEMBER_ADMIN;
        // Picks 0 to 3 follow the label order; transferring ownership and removing a member go
        // through a confirm dialog first.
        choose(nick(m.userId), new String[]{admin ? "取消管理员" : "设为管理员", m.shutup != 0 ? "解除禁言" : "禁言", "转让群主", "移出群"}, w -> {
            // Toggling admin passes null for the shut-up value, and toggling shut-up passes null
            // for the type, so each pick sends a single field.
            if (w == 0) c.changeMember(g, m.userId, admin ? QuanemexProto.MEMBER_NORMAL : QuanemexProto.MEMBER_ADMIN, null);
            else if (w == 1) c.changeMember(g, m.userId, null, m.shutup != 0 ? 0 : 1);
            else if (w == 2) confirm("把群主转让给 " + nick(m.userId) + "？", () -> c.changeGroup(g, null, null, null, null, null, null, m.userId));
            else confirm("把 " + nick(m.userId) + " 移出群？", () -> c.requestDeleteMembers(g, new long[]{m.userId}));
        });
    }

    private void invite(QuanemexClient c, long g) {
        // Candidates are the friends who are not in this group's cached member list; if no members
        // are cached, every friend is offered.
        List<Friend> out = new ArrayList<>();
        Set<Long> in = new HashSet<>();
        for (Member m : members.getOrDefault(g, Collections.emptyList())) in.add(m.userId);
        for (Friend f : friends) if (!in.contains(f.userId)) out.add(f);
        if (out.isEmpty()) {
            Toast.makeText(ctx, "没有可邀请的好友", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[out.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = out.get(i).nick + "（" + out.get(i).number + "）";
        // w indexes out directly, because labels was built from out in the same order.
        choose("邀请好友入群", labels, w -> c.requestInvite(g, new long[]{out.get(w).userId}));
    }

    private void showNotices(QuanemexClient c, long g) {
        c.requestNotices(g);
        sheet("群公告", s -> {
            s.action("发布公告", () -> ask("发布公告", "公告内容", "", false, t -> {
                // The notices are fetched again right after posting, so the new one appears when
                // onGroupNotices arrives.
                c.requestAddNotice(g, t);
                c.requestNotices(g);
            }));
            for (String n : notices.getOrDefault(g, Collections.emptyList())) s.row(n, null);
            if (notices.getOrDefault(g, Collections.emptyList()).isEmpty()) s.note("没有公告");
        });
    }

    private void showBlacklist(QuanemexClient c, long g) {
        c.requestBlacklist(g);
        sheet("黑名单", s -> {
            // Blacklisted users without a nickname share the same asked set as members, so an id
            // already asked about from the member list is not asked for again.
            List<Long> ids = blacklist.getOrDefault(g, Collections.emptyList()), unknown = new ArrayList<>();
            for (long u : ids) {
                if (c.nickOf(u).isEmpty() && asked.add(u)) unknown.add(u);
                s.row(nick(u), null);
            }
            if (!unknown.isEmpty()) c.requestMemberUserInfo(g, unknown);
            if (ids.isEmpty()) s.note("黑名单是空的");
        });
    }

    private void showChangeLog(QuanemexClient c, long g) {
        c.requestChangeLog(g);
        sheet("成员变动记录", s -> {
            for (String line : changeLog.getOrDefault(g, Collections.emptyList())) s.row(line, null);
            if (changeLog.getOrDefault(g, Collections.emptyList()).isEmpty()) s.note("没有记录");
        });
    }

    // ── 设备与系统通知 ──

    private void showDevices(QuanemexClient c) {
        c.requestDevices();
        sheet("设备", s -> {
            // The verification code typed in is passed unchanged (trimmed) to
            // requestBindExtension; the result arrives as an onAction toast.
            s.action("绑定设备", () -> ask("绑定设备", "设备上的验证码", "", false, c::requestBindExtension));
            s.action("解除绑定", () -> confirm("解除设备绑定？", c::requestUnbindExtension));
            for (Device d : devices) {
                // The state codes are labelled 2 as bound, 1 as binding and 3 as locked; any other
                // value shows as unbound.
                String state = d.state == 2 ? "已绑定" : d.state == 1 ? "绑定中" : d.state == 3 ? "已锁定" : "未绑定";
                // A negative battery value hides the battery part, and the version is shown only
                // when it is non-empty.
                s.row(d.product + " " + d.imei + " · " + state + (d.battery >= 0 ? " · 电量 " + d.battery + "%" : "")
                        + (d.version.isEmpty() ? "" : " · " + d.version), null);
            }
            if (devices.isEmpty()) s.note("没有绑定设备");
        });
    }

    private void showSystem(QuanemexClient c) {
        // The notices come back through onSystemNotices, which merges them into system before the
        // redraw.
        c.syncSystemNotices();
        sheet("系统通知", s -> {
            for (String line : system) s.row(line, null);
            if (system.isEmpty()) s.note("没有系统通知");
        });
    }

    // ── 客户端回调（对讲页转来，主线程） ──

    void onSessions(List<QuanemexClient.Session> sessions) {
        // groups is rebuilt from scratch on every session update, keeping only group sessions.
        groups.clear();
        for (QuanemexClient.Session s : sessions) if (s.type == QuanemexProto.SESSION_GROUP) groups.add(s.id);
        refresh();
    }

    void onGroupInfo(long groupId, String name, String number, int size) {
        names.put(groupId, name);
        numbers.put(groupId, number);
        sizes.put(groupId, size);
        refresh();
    }

    void onUserSearch(List<UserInfo> list) {
        users = list;
        QuanemexClient c = client();
        // refresh(title) returns true when a results sheet is already showing and was refilled;
        // otherwise a new one opens, so repeated searches reuse one dialog.
        if (!refresh("查找结果") && c != null) showUsers(c);
    }

    void onGroupSearch(List<GroupResult> list) {
        found = list;
        QuanemexClient c = client();
        if (!refresh("找到的群") && c != null) showFound(c);
    }

    void onFriends(List<Friend> list) {
        friends = list;
        refresh();
    }

    void onFriendInvites(List<FriendInvite> list) {
        friendInvites = list;
        refresh();
    }

    void onGroupInvites(List<GroupInvite> list) {
        groupInvites = list;
        QuanemexClient c = client();
        // For each invite whose group has no name yet, group info is requested once. Because the
        // && checks are evaluated in order, askedGroups only records an id after the other checks
        // pass.
        for (GroupInvite i : list) if (c != null && !names.containsKey(i.groupId) && askedGroups.add(i.groupId)) c.requestGroupInfo(i.groupId);
        refresh();
    }

    void onGroupJoins(List<GroupInvite> list) {
        joins = list;
        refresh();
    }

    void onGroupMembers(long groupId, List<Member> list) {
        // put returns the previous list, so was is null the first time a group's members arrive,
        // and no online recount is requested then.
        List<Member> was = members.put(groupId, list);
        QuanemexClient c = client();
        if (c != null && was != null && was.size() != list.size()) { // 群资料开着时成员变了：在线人数再问一次
            // The loop breaks after the first matching sheet, so at most one online request goes
            // out per member update.
            for (Sheet s : open) if (s.title.equals("群资料")) {
                c.requestOnlineMembers(groupId);
                break;
            }
        }
        refresh();
    }

    void onGroupOnline(long groupId, int count) {
        onlineCount.put(groupId, count);
        refresh();
    }

    /** groupId 为 0：这个人刚有活动（说话、发消息）。 */
    void onOnlineUsers(List<Long> list, long groupId) {
        // active only grows, through addAll, and is never cleared anywhere in this class.
        if (groupId == 0) active.addAll(list);
        else online.put(groupId, list);
        refresh();
    }

    void onGroupBlacklist(long groupId, List<Long> list) {
        blacklist.put(groupId, list);
        refresh();
    }

    void onGroupNotices(long groupId, List<String> lines) {
        notices.put(groupId, lines);
        refresh();
    }

    void onGroupChangeLog(long groupId, List<String> lines) {
        changeLog.put(groupId, lines);
        refresh();
    }

    void onDevices(List<Device> list) {
        devices = list;
        refresh();
    }

    /** 同步来的是全部，推送来的是新的一条：新的放前面，重复的只留一条。 */
    void onSystemNotices(List<String> lines) {
        // New lines come first, followed by old lines not already present. Example: system [b, a]
        // plus pushed [c] gives [c, b, a]; a full sync of [a, b, c] gives [a, b, c], while an old
        // line missing from the sync is kept at the end.
        List<String> all = new ArrayList<>(lines);
        for (String l : system) if (!all.contains(l)) all.add(l);
        system = all;
        refresh();
    }

    /** 好友与群的动作结果、设备绑定结果：客户端给的提示。 */
    void onAction(String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /** 昵称、群对讲模式、群广播变了：重画。 */
    void refresh() {
        // The friend entry shows the count of pending friend invites, and the group entry shows
        // pending group invites and join requests added together, e.g. 2 + 1 gives 群组（3）.
        friendsEntry.setText(pending(friendInvites) > 0 ? "好友（" + pending(friendInvites) + "）" : "好友");
        int g = waiting(groupInvites) + waiting(joins);
        groupsEntry.setText(g > 0 ? "群组（" + g + "）" : "群组");
        // The loop walks a copy, so a sheet added or dismissed while the others refill cannot
        // disturb the iteration.
        for (Sheet s : new ArrayList<>(open)) s.fill();
    }

    private boolean refresh(String title) {
        // Only the first sheet with a matching title is refilled.
        for (Sheet s : open) if (s.title.equals(title)) {
            s.fill();
            return true;
        }
        return false;
    }

    // ── 小工具 ──

    private String groupName(long g) {
        String n = names.get(g);
        // A null or empty name falls back to 群 followed by the id.
        return n == null || n.isEmpty() ? "群 " + g : n;
    }

    private String nick(long uid) {
        QuanemexClient c = client();
        String n = c == null ? "" : c.nickOf(uid);
        // uid 0 gives an empty string; when there is no nickname, or no client, the result is 用户
        // followed by the id.
        return uid == 0 ? "" : n.isEmpty() ? "用户 " + uid : n;
    }

    private static String status(int s) {
        return s == 0 ? "待处理" : s == ACCEPT ? "已同意" : "已拒绝";
    }

    private static int pending(List<FriendInvite> list) {
        int n = 0;
        for (FriendInvite i : list) if (i.status == 0) n++;
        return n;
    }

    private static int waiting(List<GroupInvite> list) {
        int n = 0;
        for (GroupInvite i : list) if (i.status == 0) n++;
        return n;
    }

    private static int indexOf(int[] a, int v) {
        // A linear search; returns -1 when v is absent.
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    /** 输入对话框；blankOk 为 false 时空的不算。 */
    void ask(String title, String hint, String preset, boolean blankOk, Consumer<String> ok) {
        // preset pre-fills the current value when editing a name or description.
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(preset);
        new AlertDialog.Builder(ctx).setTitle(title).setView(e)
                .setPositiveButton(R.string.btn_ok, (d, w) -> {
                    // The text is trimmed before the blank check and before it is handed to ok.
                    // With blankOk false, blank input closes the dialog without calling ok.
                    String v = e.getText().toString().trim();
                    if (blankOk || !v.isEmpty()) ok.accept(v);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** 选一项（点了就关）。 */
    void choose(String title, String[] labels, IntConsumer pick) {
        // The one-element array lets the click lambdas reach the Sheet that is still being built;
        // self[0] is assigned when the constructor returns, which is before any click can happen.
        Sheet[] self = new Sheet[1];
        self[0] = sheet(title, s -> {
            for (int i = 0; i < labels.length; i++) {
                int w = i;
                s.action(labels[i], () -> {
                    // The sheet is dismissed first, so its dismiss listener has already removed it
                    // from open before pick runs and possibly opens another dialog.
                    self[0].dialog.dismiss();
                    pick.accept(w);
                });
            }
        });
    }

    private void confirm(String msg, Runnable ok) {
        // ok runs only on the positive button; cancel simply closes the dialog.
        new AlertDialog.Builder(ctx).setMessage(msg)
                .setPositiveButton(R.string.btn_ok, (d, w) -> ok.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private Sheet sheet(String title, Consumer<Sheet> render) {
        // Constructing the Sheet shows it straight away; the returned object matters only to
        // choose.
        return new Sheet(title, render);
    }

    /** 一个列表对话框：打开着时，每个回调后按记下的结果重填。 */
    private final class Sheet {
        final String title;
        final AlertDialog dialog;
        final LinearLayout rows;
        final Consumer<Sheet> render;

        Sheet(String title, Consumer<Sheet> render) {
            // The sheet joins open and is shown before the first fill(), so the dismiss listener
            // is already in place when any row exists.
            this.title = title;
            this.render = render;
            rows = new LinearLayout(ctx);
            rows.setOrientation(LinearLayout.VERTICAL);
            rows.setPadding(dp(20), dp(4), dp(20), dp(4));
            ScrollView scroll = new ScrollView(ctx);
            scroll.addView(rows);
            dialog = new AlertDialog.Builder(ctx).setTitle(title).setView(scroll)
                    .setNegativeButton("关闭", null).create();
            dialog.setOnDismissListener(d -> open.remove(this));
            open.add(this);
            dialog.show();
            fill();
        }

        void fill() {
            // All rows are cleared, then render runs again, so the dialog always reflects the
            // current fields rather than appending to the old rows.
            rows.removeAllViews();
            render.accept(this);
        }

        void note(String text) {
            row(text, null).setTextColor(DIM);
        }

        void action(String text, Runnable click) {
            row(text, click).setTextColor(ACTION);
        }

        /**
         * A row with a null click gets no listener and stays inert; the view is returned so note
         * and action can recolour it.
         */
        TextView row(String text, Runnable click) {
            TextView t = new TextView(ctx);
            t.setText(text);
            t.setTextColor(INK);
            t.setPadding(0, dp(8), 0, dp(8));
            if (click != null) t.setOnClickListener(v -> click.run());
            rows.addView(t);
            return t;
        }
    }

    private int dp(float v) {
        // Converts dp to pixels using the display density and rounds to the nearest pixel.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
