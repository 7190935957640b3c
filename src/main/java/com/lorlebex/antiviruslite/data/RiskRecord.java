/*
 * Holds one detected risk built from a RiskType. The main constructor copies the type's score and
 * level, resolves the summary from the type's description resource through AntivirusApp's context,
 * and starts the record in state ALIVE stamped with the current time. Because score and level are
 * copied, later setter calls on the enum do not reach an existing record.
 */
package com.lorlebex.antiviruslite.data;

import com.lorlebex.antiviruslite.AntivirusApp;

public class RiskRecord {

    private RiskType risk;
    private int score;
    private String description;
    private String summary;
    private int level;
    private RiskState state;
    private long time;

    public RiskRecord(RiskType risk, String description) {
        this.risk = risk;
        this.score = risk.getScore();
        this.description = description;
        this.summary = resolveDesc(risk);
        this.level = risk.getLevel();
        this.state = RiskState.ALIVE;
        this.time = System.currentTimeMillis();

    }

    /**
     * Both resolvers read risk, so on a record from the no-arg constructor they throw
     * NullPointerException until setRisk is called.
     */
    private String resolveDesc(RiskType risk) {
        return AntivirusApp.getContext().getString(risk.getRiskDesc());
    }

    private String resolveTitle(RiskType risk) {
        return AntivirusApp.getContext().getString(risk.getRiskTitle());
    }

    public RiskRecord() {
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public RiskType getRisk() {
        return risk;
    }

    public void setRisk(RiskType risk) {
        this.risk = risk;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A title "3" with a resolved risk title T gives "3 T". An empty title gives just T, and a
     * null title throws NullPointerException.
     */
    public void addTitle(String title) {
        if (title.length() > 0)
            this.description = title + " " + resolveTitle(risk);
        else
            this.description = resolveTitle(risk);
    }

    public String getSummary() {
        return summary;
    }

    public void resetSummary(String summary) {
        this.summary = resolveDesc(risk);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setState(RiskState state) {
        this.state = state;
    }

    public RiskState getState() {
        return state;
    }

    @Override
    public String toString() {
        return risk.name() + " " + score + " " + description + " " + summary + " " + level + " " + state + " " + time;
    }

    public static enum RiskState {
        ALIVE,
        RESOLVED,
        IGNORED
    }
}
