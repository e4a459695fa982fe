// Stand-in for the maker's event-notify bus (not served by any registry): a server on the loopback
// address that runs its executors for the events of its clients and broadcasts through its
// matcher. main() starts it from a Spring XML file and broadcasts each line read from standard
// input, as the platform's operator would change a value.
package com.linkage.crm.csb.notifiy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class EventNotifyServer {
    private static final Logger log = LoggerFactory.getLogger(EventNotifyServer.class);

    private int port;
    private Map<String, IeventExecutor> eventExecutors = new ConcurrentHashMap<String, IeventExecutor>();
    private IMatcher matcher;
    private ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final AtomicLong sessionIds = new AtomicLong();

    public void setPort(int port) {
        this.port = port;
    }

    public void setEventExecutors(Map<String, IeventExecutor> eventExecutors) {
        this.eventExecutors = eventExecutors;
    }

    public void setMatcher(IMatcher matcher) {
        this.matcher = matcher;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log.info("Listening on {}", serverSocket.getLocalSocketAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session session = new Session(serverSocket.accept());
                    sessions.add(session);
                    new Thread(session::read, "EventNotifySession-" + session.id).start();
                } catch (IOException e) {
                    log.debug("accept: {}", e.toString());
                }
            }
        }, "EventNotifyServer");
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    /** Sends the matcher's event to each session that it matches. */
    public void broadcast(BroadEvent event) {
        for (Session session : sessions) {
            MatchResult result = matcher.isMatch(event, session.registerInfo);
            if (result.isMatch()) {
                session.send(0L, result.getEvent());
            }
        }
    }

    private class Session {
        final String id = String.valueOf(sessionIds.incrementAndGet());
        final Socket socket;
        final ObjectOutputStream out;
        final Map<String, String> registerInfo = new ConcurrentHashMap<String, String>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            registerInfo.put("sessionId", id);
        }

        @SuppressWarnings("unchecked")
        void read() {
            try {
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    Object frame = in.readObject();
                    if (frame instanceof Map) {
                        registerInfo.putAll((Map<String, String>) frame);
                        registerInfo.put("sessionId", id);
                        log.info("Session {} registered {}", id, registerInfo);
                        continue;
                    }
                    Object[] idEvent = (Object[]) frame;
                    Event event = (Event) idEvent[1];
                    IeventExecutor executor = eventExecutors.get(event.getEventCode());
                    if (executor == null) {
                        log.warn("No executor for {}", event);
                    } else {
                        Event reply = executor.execute(event);
                        if (reply != null) {
                            send(idEvent[0], reply);
                        }
                    }
                }
            } catch (Exception e) {
                log.info("Session {} closed: {}", id, e.toString());
            }
            sessions.remove(this);
        }

        synchronized void send(Object id, Event event) {
            try {
                out.writeObject(new Object[] {id, event});
                out.flush();
                out.reset();
            } catch (IOException e) {
                log.warn("Send to session {} failed: {}", this.id, e.toString());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(args[0]);
        EventNotifyServer server = context.getBean(EventNotifyServer.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            // CODE JSON, or CODE TARGET JSON
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2) {
                continue;
            }
            BroadEvent event = new BroadEvent();
            event.setEventCode(parts[0]);
            String content = parts[1];
            if (!content.startsWith("[") && !content.startsWith("{")) {
                String[] targetContent = content.split("\\s+", 2);
                event.setTarget(targetContent[0]);
                content = targetContent.length > 1 ? targetContent[1] : "";
            }
            event.setEventContent(content);
            server.broadcast(event);
        }
        context.close();
    }
}
