/*
 * Records application events as database rows and queries them back. add() sorts its arguments
 * into an optional Throwable, an optional ActivationStatus and the remaining format arguments.
 * addInternal then builds the Event with the current time and user, moves an over-long message
 * into details, and saves it. It saves directly when a JPA entity manager is bound to the thread,
 * otherwise through a background EventSaver job. The finders return events newest first, and
 * getLast and getNumberOfEvents depend on that order.
 */
package models;

import controllers.util.AgentConnectionFailureHelper;
import controllers.util.CurrentUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Lob;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

import play.db.jpa.JPA;
import play.db.jpa.Model;
import play.exceptions.JPAException;
import play.jobs.Job;

@Entity
public class Event extends Model {

    /**
     * Shared ordering suffix: getLast takes index 0 as the newest event, and getNumberOfEvents
     * stops at the first event older than its window.
     */
    private static final String ORDER_BY_TIME = "order by time desc";

    /**
     * Longer messages are cut to this length, and the full text is kept in details.
     */
    private static final int MESSAGE_MAX_LENGTH = 255;

    public EventLevel level;

    public Date time;

    public String user;

    public EventType type;

    public String message;

    /**
     * Lob, so it can hold full stack traces and untruncated messages of any length.
     */
    @Lob
    public String details;

    /**
     * Id of the related activation, or null. The two remove methods below reset it to null in
     * bulk.
     */
    public Long activationId;

    /**
     * A Throwable or ActivationStatus may appear anywhere among params and is pulled out before
     * formatting. If several are passed, the last of each kind wins. Example: add(type, "x", ex,
     * act) formats with ["x"], stores ex's stack trace and stores act's id.
     */
    public static void add(final EventType type, final Object... params) {
        Throwable th = null;
        ActivationStatus activation = null;
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
        // it.remove() on it would throw.
        List<Object> paramList = new ArrayList<Object>(Arrays.asList(params));
        for (final Iterator<Object> it = paramList.iterator(); it.hasNext();) {
            final Object param = it.next();
            if (param instanceof Throwable) {
                th = (Throwable) param;
                it.remove();
            }
            if (param instanceof ActivationStatus) {
                activation = (ActivationStatus) param;
                it.remove();
            }
        }
        Event.addInternal(type, th, activation, paramList.toArray());
    }

    private static void addInternal(final EventType type, final Throwable th, final ActivationStatus activation,
            final Object... params) {
        final Event e = new Event();
        e.setLevel(type.level);
        e.setTime(new Date());
        e.setUser(CurrentUser.get());
        e.setType(type);
        e.setMessage(type.format(params));
        e.setDetails(th == null ? null : ExceptionUtils.getStackTrace(th));
        e.setActivationId(activation == null ? null : activation.getId());

        // If the message is longer than max length, move the full message to details.
        if (e.getMessage().length() > MESSAGE_MAX_LENGTH) {
            if (e.getDetails() == null) {
                e.setDetails(e.getMessage());
            } else {
                // Details then read as the full message, a blank line, then the existing stack
                // trace.
                e.setDetails(e.getMessage() + SystemUtils.LINE_SEPARATOR + SystemUtils.LINE_SEPARATOR + e.getDetails());
            }
            // abbreviate keeps 252 characters and appends "...", so a 300-character message is
            // stored as exactly 255 characters.
            e.setMessage(StringUtils.abbreviate(e.getMessage(), MESSAGE_MAX_LENGTH));
        }

        // JPA.em() throws JPAException when no entity manager is bound to the current thread. That
        // failure is the only availability test used here.
        boolean emAvaliable = false;
        try {
            JPA.em();
            emAvaliable = true;
        } catch (final JPAException jpaex) {
            emAvaliable = false;
        }
        if (emAvaliable) {
            e.save();
        } else {
            // No entity manager available here, save in a job.
            new EventSaver(e).now();
        }
    }

    /**
     * Saves the event in a Play job, which runs on a job thread with its own entity manager. now()
     * starts the job without waiting for it to finish.
     */
    private static class EventSaver extends Job {

        private Event event;

        public EventSaver(final Event event) {
            this.event = event;
        }

        @Override
        public void doJob() throws Exception {
            // Locks on the EventSaver class object, so concurrent saver jobs save one at a time.
            synchronized (this.getClass()) {
                event.save();
            }
            // Only events saved through this job path trigger the refresh; events saved directly
            // in addInternal do not.
            if (AgentConnectionFailureHelper.EVENT_TYPE.equals(event.getType())) {
                AgentConnectionFailureHelper.refresh();
            }
        }

    }

    /**
     * Fetches every event of the type and returns the newest one, or null when there are none.
     */
    public static Event getLast(final EventType type) {
        final List<Event> events = Event.findAllOrdered(type);
        return (events == null || events.isEmpty()) ? null : events.get(0);
    }

    public static List<Event> findAllOrdered(final EventType type) {
        return Event.findAllOrderedQuery(type).fetch();
    }

    /**
     * A null type means no filter, so all events are returned newest first.
     */
    public static JPAQuery findAllOrderedQuery(final EventType type) {
        if (type != null) {
            return Event.find("type = ? " + ORDER_BY_TIME, type);
        } else {
            return Event.find(ORDER_BY_TIME);
        }
    }

    public static long countByType(final EventType type) {
        return Event.count("type = ?", type);
    }

    public static List<Event> findAllOrdered() {
        return Event.findAllOrderedQuery(null).fetch();
    }

    /**
     * Walks all events newest first and counts those of the given type inside the window. It stops
     * at the first event older than timeInMilis. Example: with a window of 60000 and an event 90
     * seconds old, time + 60000 is earlier than now, so the loop ends there.
     */
    public static int getNumberOfEvents(final EventType type, final long timeInMilis) {
        int resultNumber = 0;
        final long nowTime = System.currentTimeMillis();
        for (final Event event : findAllOrdered()) {
            if (event.getTime().getTime() + timeInMilis < nowTime) {
                break;
            }
            if (event.getType() == type) {
                resultNumber++;
            }
        }
        return resultNumber;
    }

    /**
     * Native SQL that keeps the events but unlinks them from activations of the given version. It
     * needs a bound entity manager, and it does not update Event objects already loaded in memory.
     */
    public static void removeActivationIdsOfVersion(final String versionId) {
        JPA.em()
                // removing activation IDs from Events.
                .createNativeQuery("UPDATE EVENT SET activationid = null WHERE ACTIVATIONID IN "
                        + "  (SELECT a.id FROM Activation a WHERE a.version = :version_id)")
                .setParameter("version_id", versionId).executeUpdate();
    }

    /**
     * Same unlinking, but for activations of every version belonging to the application.
     */
    public static void removeActivationIdsOfApplication(final String appId) {
        JPA.em()
                // removing activation IDs from Events.
                .createNativeQuery("UPDATE EVENT set activationid = null WHERE ACTIVATIONID IN "
                        + "  (SELECT a.id FROM Activation a "
                        + "    WHERE a.version IN "
                        + "      (select id from Version where application = :appId)" + "  )")
                .setParameter("appId", appId).executeUpdate();
    }

    public EventLevel getLevel() {
        return level;
    }

    public void setLevel(EventLevel level) {
        this.level = level;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Long getActivationId() {
        return activationId;
    }

    public void setActivationId(Long activationId) {
        this.activationId = activationId;
    }

}
