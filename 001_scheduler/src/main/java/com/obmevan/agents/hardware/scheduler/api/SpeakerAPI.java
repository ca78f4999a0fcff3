/*
 * Registers a version-1 "speakers" API group that keeps the list, create, update and delete routes
 * reachable without backing them with any data. The list call returns an empty list, and the other
 * three handlers return null without reading their arguments. The constructor builds everything,
 * and the facade argument is not kept.
 */
package com.obmevan.agents.hardware.scheduler.api;

import com.obmevan.agents.hardware.api.vos.APIBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Exposes speaker methods through the API.
 */
public class SpeakerAPI {

    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;

    public SpeakerAPI(Facade facade, APIBuilder builder) {
        _builder = builder;
        // The group is created first because build registers every method on it.
        _group = _builder.group("speakers", "Speakers", "Methods to manage the known speakers, a.k.a. presenters, on this unit. Speakers no longer exist in CaptureCast so this API is not functional.", 1);
        build();
    }

    private void build() {
        _group.method("getSpeakers", "speakers", "List all speakers registered on the unit")
            .verb("get")
            .handler(new APIBuilder.Handler() {
              public List handle() {
                // Always an empty list, whatever speakers the caller expects.
                return Collections.emptyList();
              }
            });
        _group.method("createSpeaker", "speakers", "Create a new speaker in the system")
            .verb("post")
            .param("string", "name", "the full name of the speaker")
            .param("string", "email", "the email address of the speaker")
            .param("string", "bio", "the speaker's biography")
            .param("string", "credentials", "the speaker's credentials", "")
            .param("string", "rss", "a URL to the speaker's RSS feed", "")
            .handler(new APIBuilder.Handler() {
              // The handler's argument order differs from the order of the param declarations, but
              // no argument is read, so the call has no effect.
              public Map handle(String name, String email, String credentials, String rss, String bio) {

                return null;
              }
            });
        _group.method("updateSpeaker", "speakers/{id}", "Update an existing speaker")
            .verb("post")
            .param("int", "id", "the speaker's ID")
            .param("string", "name", "the full name of the speaker", "")
            .param("string", "email", "the email address of the speaker", "")
            .param("string", "bio", "the speaker's biography", "")
            .param("string", "credentials", "the speaker's credentials", "")
            .param("string", "rss", "a URL to the speaker's RSS feed", "")
            .handler(new APIBuilder.Handler() {
              public Map handle(long id, String name, String email, String credentials, String rss, String bio) {

                // The id and fields are ignored, and the handler returns null.
                return null;
              }
            });
        _group.method("deleteSpeaker", "speakers/{id}", "Delete a speaker")
            .verb("delete")
            .param("int", "id", "the speaker's ID")
            .handler(new APIBuilder.Handler() {
              // The handler declares the same arguments as updateSpeaker even though only id is
              // registered for this route, and it returns null without using any of them.
              public Map handle(long id, String name, String email, String credentials, String rss, String bio) {
                return null;
              }
            });
    }
}
