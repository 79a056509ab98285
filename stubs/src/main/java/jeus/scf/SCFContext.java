// Stand-in for the application-server platform: one named group (scope) of servers, its members and messages.
package jeus.scf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;
import jeus.scf.listener.MembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.util.pool.ManagedThreadPoolFactory;

/**
 * State is guarded by the GroupNode class lock. Membership events go out in order on one thread; the alive set is
 * updated before an event is queued. Listeners that also implement MembershipListener get the membership events.
 */
public class SCFContext {
    private final String name;
    private final Map<String, MemberInfo> alive = new LinkedHashMap<>();
    private final Set<String> seen = new HashSet<>();
    private final List<MessageListener> listeners = new ArrayList<>();
    private final ExecutorService events;

    SCFContext(String name, MemberInfo me) {
        this.name = name;
        alive.put(me.getName(), me);
        seen.add(me.getName());
        events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "scf-events-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    String name() {
        return name;
    }

    public MemberInfo getMyInfo() {
        return GroupNode.me;
    }

    /** A copy of the alive member names, this server included. */
    public Set<String> getCurrentAliveMemberNames() {
        synchronized (GroupNode.class) {
            return new HashSet<>(alive.keySet());
        }
    }

    /** Null when the member is not alive in this group. */
    public MemberInfo getCurrentMemberInfo(String member) {
        synchronized (GroupNode.class) {
            return alive.get(member);
        }
    }

    /** Replays a Join for each other member already alive. */
    public void registerListener(MessageListener listener) {
        synchronized (GroupNode.class) {
            listeners.add(listener);
            for (MemberInfo m : alive.values()) {
                if (m != GroupNode.me) {
                    post(new Join(m, false), Collections.singletonList(listener));
                }
            }
        }
    }

    public void deregisterListener(MessageListener listener) {
        synchronized (GroupNode.class) {
            listeners.remove(listener);
        }
    }

    /** Sends to every alive member, this one included (a login manager's removal must reach its own server too). */
    public void sendMessage(String component, byte[] message) {
        for (String member : getCurrentAliveMemberNames()) {
            GroupNode.send(member, name, component, message);
        }
    }

    public void sendMessage(String component, String member, byte[] message) {
        GroupNode.send(member, name, component, message);
    }

    /** Called under the GroupNode lock when a member's presence in this group may have changed. */
    void update(MemberInfo m, boolean member, boolean failed) {
        boolean present = alive.containsKey(m.getName());
        if (member) {
            alive.put(m.getName(), m);
            if (!present) {
                post(new Join(m, !seen.add(m.getName())), listeners);
            }
        } else if (present) {
            alive.remove(m.getName());
            post(failed ? new Fail(m) : new Leave(m), listeners);
        }
    }

    private void post(Object event, List<MessageListener> to) {
        List<MessageListener> targets = new ArrayList<>(to);
        events.execute(() -> {
            for (MessageListener l : targets) {
                if (!(l instanceof MembershipListener)) {
                    continue;
                }
                MembershipListener ml = (MembershipListener) l;
                try {
                    if (event instanceof Join) {
                        ml.memberJoined((Join) event);
                    } else if (event instanceof Leave) {
                        ml.memberLeft((Leave) event);
                    } else {
                        ml.memberFailed((Fail) event);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Hands a message to the listeners of the component, on a worker thread. */
    void deliver(String component, MemberInfo sender, byte[] message) {
        List<MessageListener> targets = new ArrayList<>();
        synchronized (GroupNode.class) {
            for (MessageListener l : listeners) {
                if (component.equals(l.getComponentName())) {
                    targets.add(l);
                }
            }
        }
        UserMessage msg = new UserMessage(sender, message);
        for (MessageListener l : targets) {
            ManagedThreadPoolFactory.getSystemThreadPool().execute(() -> l.onMessage(msg));
        }
    }

    @Override
    public String toString() {
        return "SCFContext[" + name + "]";
    }
}
