/*
 * Gives the create panel its actions: each of the three buttons starts a form activity for result
 * from the hosting Activity and then closes the panel. setEvent stores an event id and name, which
 * both post actions attach as extras when the id is positive. The view's context is cast to
 * Activity, so the panel must sit in an Activity context.
 */
package com.quanolor.event.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.posts.CreatePostActivity;
import com.quanolor.event.ui.controls.createpanel.CreatePanel;

public class CreatePanelView extends CreatePanel {

    public interface CreatePanelSupportedFragment {
        public void closeCreatePanel();
        
        public boolean isCreatePanelOpened();
    }
    
    private long eventId;
    private String eventName;

    /**
     * The same request code is used for all three forms, so a result cannot tell them apart by
     * code alone.
     */
    public static final int REQ_CREATE_FORM = 1024;

    public CreatePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEvent(long id, String name) {
        this.eventId = id;
        this.eventName = name;
    }
    
    @Override
    protected void runCreatePhotoPost() {
        Intent createPostIntent = new Intent(getContext(), CreatePostActivity.class);
        
        // Only the photo action sets this flag; apart from it, its extras match runCreatePost.
        createPostIntent.putExtra("ARG_START_PHOTO", true);
        // An id of 0 (never set) or a negative id means there is no event context, so both event
        // extras are omitted.
        if(eventId > 0) {
            createPostIntent.putExtra("ARG_EVENT_ID", eventId);
            createPostIntent.putExtra("ARG_EVENT_NAME", eventName);
        }
        ((Activity)getContext()).startActivityForResult(createPostIntent, REQ_CREATE_FORM);
        // Closing after the launch animates only if the panel is open.
        close();
    }
    
    @Override
    protected void runCreateEvent() {
        // Event creation gets no event extras, even when setEvent was called.
        Intent createEventIntent = new Intent(getContext(), CreateEventActivity.class);
        ((Activity)getContext()).startActivityForResult(createEventIntent, REQ_CREATE_FORM);
        close();
    }
    
    @Override
    public void runCreatePost() {
        Intent createPostIntent = new Intent(getContext(), CreatePostActivity.class);
        if(eventId > 0) {
            createPostIntent.putExtra("ARG_EVENT_ID", eventId);
            createPostIntent.putExtra("ARG_EVENT_NAME", eventName);
        }
        ((Activity)getContext()).startActivityForResult(createPostIntent, REQ_CREATE_FORM);
        close();
    }
}
