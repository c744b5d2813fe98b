/*
 * Decides whether the home status pill appears and which title it carries. withheld picks the
 * first matching reason in a fixed priority, shown turns that reason into either the stage or
 * null, and title chooses custom, step or starting text. The only shared state is the fixed set of
 * waiting stages, so the methods can be called in any order.
 */
package com.evtavan.openheadunit.main;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import z0.ConnectionStage;

/**
 * Presentation rules for the home status pill.
 */
public final class StatusPillPolicy {

    public static final StatusPillPolicy INSTANCE = new StatusPillPolicy();

    /**
     * Stages in which the pill counts as waiting and may show the current
     * step instead of the starting title.
     */
    private static final Set<ConnectionStage> waitingStages = EnumSet.of(ConnectionStage.ARMED, ConnectionStage.WAITING_FOR_PHONE, ConnectionStage.SEARCHING, ConnectionStage.USB_ATTACHED);

    /** What the pill title shows when the pill is on screen. */
    public enum Title {
        STARTING,
        CUSTOM,
        STEP
    }

    /**
     * Why the pill is withheld even when a stage is active.
     */
    public enum Withheld {
        SESSION_LIVE,
        PHONE_LEFT,
        HOME_TELLS_IT,
        OVERLAY
    }

    private StatusPillPolicy() {
    }

    /**
     * True only for the four stages listed in waitingStages; every other stage counts as not
     * waiting.
     */
    public boolean isWaiting(ConnectionStage stage) {
        Objects.requireNonNull(stage, "stage");
        return waitingStages.contains(stage);
    }

    /**
     * Returns the stage to show, or null when the pill is withheld.
     */
    public ConnectionStage shown(ConnectionStage stage, Withheld withheld) {
        // Any non-null reason hides the pill, so the withheld argument is expected to come from
        // withheld().
        return withheld == null ? stage : null;
    }

    /**
     * A custom title beats everything else. Otherwise the step shows only while waiting and before
     * it is done: SEARCHING with stepDone false gives STEP, and with stepDone true gives STARTING.
     */
    public Title title(ConnectionStage stage, boolean stepDone, boolean customTitle) {
        Objects.requireNonNull(stage, "stage");
        if (customTitle) {
            return Title.CUSTOM;
        }
        return (stepDone || !isWaiting(stage)) ? Title.STARTING : Title.STEP;
    }

    /**
     * Reasons are checked in fixed priority, so with sessionLive and overlay both true the result
     * is SESSION_LIVE. A null stage returns null, which shown then passes through as null.
     */
    public Withheld withheld(ConnectionStage stage, boolean sessionLive, boolean overlay, boolean phoneLeft, boolean homeTellsIt) {
        if (stage == null) {
            return null;
        }
        if (sessionLive) {
            return Withheld.SESSION_LIVE;
        }
        if (phoneLeft) {
            return Withheld.PHONE_LEFT;
        }
        if (homeTellsIt) {
            return Withheld.HOME_TELLS_IT;
        }
        if (overlay) {
            return Withheld.OVERLAY;
        }
        return null;
    }
}
