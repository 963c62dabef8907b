package org.fenberex.dialmyapp.services;

/**
 * Posted on EventBus when a reporting subsystem has finished one run.
 */
public class SubsystemFinishedEvent {
    private final String subsystemName;

    /**
     * Carries only the subsystem's name, so receivers tell finished runs apart by it.
     */
    public SubsystemFinishedEvent(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public String getSubsystemName() {
        return subsystemName;
    }
}
