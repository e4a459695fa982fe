// Stand-in for the maker's event-notify bus (not served by any registry): a client that keeps one
// session with the first server that answers, over Java serialization on TCP. Frames are the
// register info (a Map) and events as {id, Event}; a reply carries the id of its request.
package com.linkage.crm.csb.notifiy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventNotifyClient {
    private static final Logger log = LoggerFactory.getLogger(EventNotifyClient.class);
    private static final int RETRY_MILLIS = 3000;
    private static final int REPLY_SECONDS = 10;

    private final List<String> serverPorts;
    private final EventNotifyClientHandler handler = new EventNotifyClientHandler(this);
    private final Map<String, String> registerInfo = new ConcurrentHashMap<String, String>();
    private final Map<Long, BlockingQueue<Event>> waiting = new ConcurrentHashMap<Long, BlockingQueue<Event>>();
    private final AtomicLong ids = new AtomicLong();
    private volatile boolean running;
    private volatile Socket socket;
    private ObjectOutputStream out;

    public EventNotifyClient(List<String> serverPorts) {
        this.serverPorts = serverPorts;
    }

    public EventNotifyClientHandler getEventnotifyclienthandler() {
        return handler;
    }

    public void addEventExecutor(String eventCode, IeventExecutor executor) {
        handler.getEventExecutors().put(eventCode, executor);
    }

    public void addRegisterInfo(Map<String, String> info) {
        registerInfo.putAll(info);
    }

    /** Connects now when a server answers; retries in the background otherwise or once dropped. */
    public void start() {
        running = true;
        connect();
        Thread thread = new Thread(this::run, "EventNotifyClient");
        thread.setDaemon(true);
        thread.start();
    }

    public void register(Map<String, String> info) {
        addRegisterInfo(info);
        write(new HashMap<String, String>(registerInfo));
    }

    public void sendEvent(Event event) {
        if (!write(new Object[] {ids.incrementAndGet(), event})) {
            log.warn("Not connected, {} dropped", event);
        }
    }

    /** The server's reply to this event; null when not connected or after 10 s. */
    public Event sendAndRecv(Event event) {
        Long id = ids.incrementAndGet();
        BlockingQueue<Event> reply = new ArrayBlockingQueue<Event>(1);
        waiting.put(id, reply);
        try {
            return write(new Object[] {id, event}) ? reply.poll(REPLY_SECONDS, TimeUnit.SECONDS) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            waiting.remove(id);
        }
    }

    public void stop() {
        running = false;
        close(socket);
    }

    private synchronized boolean connect() {
        for (String serverPort : serverPorts) {
            String[] hostPort = serverPort.trim().split(":");
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), RETRY_MILLIS);
                out = new ObjectOutputStream(s.getOutputStream());
                socket = s;
            } catch (IOException e) {
                log.debug("Can't connect to {}: {}", serverPort, e.toString());
                close(s);
                continue;
            }
            log.info("Connected to {}", serverPort);
            write(new HashMap<String, String>(registerInfo));
            if (handler.getEventExecutors().containsKey(EventNotifyClientHandler.EVENT_ON_SESSION_CREATED)) {
                Event created = new Event();
                created.setEventCode(EventNotifyClientHandler.EVENT_ON_SESSION_CREATED);
                handler.handle(created);
            }
            return true;
        }
        return false;
    }

    private void run() {
        while (running) {
            Socket s = socket;
            if (s == null) {
                if (!connect()) {
                    pause();
                }
                continue;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                while (running) {
                    Object[] frame = (Object[]) in.readObject();
                    BlockingQueue<Event> reply = waiting.get(frame[0]);
                    if (reply != null) {
                        reply.offer((Event) frame[1]);
                    } else {
                        handler.handle((Event) frame[1]);
                    }
                }
            } catch (Exception e) {
                if (running) {
                    log.warn("Session lost: {}", e.toString());
                }
            }
            close(s);
            pause();
        }
    }

    private synchronized boolean write(Object frame) {
        Socket s = socket;
        if (s == null) {
            return false;
        }
        try {
            out.writeObject(frame);
            out.flush();
            out.reset();
            return true;
        } catch (IOException e) {
            log.warn("Send failed: {}", e.toString());
            close(s);
            return false;
        }
    }

    private void close(Socket s) {
        if (s == null) {
            return;
        }
        if (socket == s) {
            socket = null;
        }
        try {
            s.close();
        } catch (IOException e) {
            log.debug("close", e);
        }
    }

    private void pause() {
        if (running) {
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
