package controllers;

import controllers.util.At;
import controllers.util.Tab;

import java.util.List;

import models.Event;
import models.EventType;

import play.db.jpa.Transactional;
import play.mvc.With;

/**
 * Responsible for displaying all events visually.
 * 
 */
@With(Secure.class)
@At(Tab.EVENTS)
public class Events extends BaseController {
    
    /**
     * Shows all events.
     *
     * @param type event type to filter by; optional
     */
    @Transactional(readOnly = true)
    public static void all(EventType type) {
        List<Event> events = Event.findAllOrdered(type);
        // all of them on one page
        int page = 1;
        int pageSize = events.size();
        long total = events.size();
        
        renderTemplate("/Events/index.html", events, page, pageSize, total, type);
    }
    
    /**
     * Shows the paged events list, optionally filtered by event type.
     * 
     * @param page page to show; optional
     * @param pageSize number of items to show per page; optional
     * @param type event type to filter by; optional
     */
    @Transactional(readOnly = true)
    public static void index(Integer page, Integer pageSize, EventType type) {
        // if page is null, default to page 1
        if(page == null) {
            page = 1;
        }
        
        // if pageSize is null, default to 50
        if(pageSize == null) {
            pageSize = 50;
        }
        
        List<Event> events = Event.findAllOrderedQuery(type).fetch(page, pageSize);
        long total = type != null ? Event.countByType(type) : Event.count();
        
        render(events, page, pageSize, total, type);
    }
}
