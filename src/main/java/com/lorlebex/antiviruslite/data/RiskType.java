/*
 * Lists risk kinds, each bundling a score, a level, an action string, a color, and title and
 * description string resources; RiskRecord copies the score and level and resolves the title and
 * description. All four constants pass drawableIndex 0 and a null screen type. The setters change
 * the single shared enum instance, so every later caller in the process sees the change, but
 * records already built keep their copies.
 */
package com.lorlebex.antiviruslite.data;

import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.screen.base.ScreenManager;

public enum RiskType {
    Virus(0, null, 50, 1, R.string.overlay_detail, R.color.colorRiskCard1, R.string.empty, R.string.risk_desc_risky_apps),
    Grayware(0, null, 0, 2, R.string.remove, R.color.colorWhite, R.string.grayware_found, R.string.grayware_carriers),
    NAGrayware(0, null, 0, 2, R.string.remove, R.color.colorWhite, R.string.grayware_na_found, R.string.grayware_na_desc),
    BrowserHistory(0, null, 10, 2, R.string.Clean, R.color.colorRiskCard1,R.string.has, R.string.risk_desc_browser);

    private int drawableIndex;
    private int score;
    private ScreenManager.ScreenType avFragment;
    private int level;
    public int actionStr;
    private int riskTitle, riskDesc;
    public int color;

    public int getDrawableIndex() {
        return drawableIndex;
    }

    public ScreenManager.ScreenType getAVFragment() {
        return avFragment;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getRiskTitle() {
        return riskTitle;
    }

    public void setRiskTitle(int riskTitle) {
        this.riskTitle = riskTitle;
    }

    public int getRiskDesc() {
        return riskDesc;
    }

    public void setRiskDesc(int riskDesc) {
        this.riskDesc = riskDesc;

    }

    /**
     * Arguments run drawableIndex, screen type, score, level, action string, color, title,
     * description. So Virus gets score 50 and level 1, BrowserHistory gets score 10 and level 2,
     * and both grayware kinds get score 0 and level 2.
     */
    private RiskType(int drawableIndex, ScreenManager.ScreenType avFragment, int riskScore, int riskLevel, int actionStr, int color, int riskTitle, int riskDesc) {

        this.drawableIndex = drawableIndex;
        this.avFragment = avFragment;
        this.score = riskScore;
        this.level = riskLevel;
        this.actionStr = actionStr;
        this.color = color;
        this.riskTitle = riskTitle;
        this.riskDesc = riskDesc;
    }
}
