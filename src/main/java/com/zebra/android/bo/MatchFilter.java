/*
 * Bundles the sports types and match states used to filter a match list. It has no parser and is
 * filled by its constructor or setters.
 */
package com.zebra.android.bo;

import java.util.List;

import app.http.JsonModel;

/**
 * <p>
 * 赛事列表过滤条件
 * </p>
 */

public class MatchFilter implements JsonModel {

    /**
     * 体育类型列表
     */
    private List<MatchSportsType> sportsTypes;
    /**
     * 比赛状态列表
     */
    private List<MatchState> states;

    /**
     * Leaves both lists null until they are set.
     */
    public MatchFilter() {
    }

    /**
     * Keeps the given lists by reference, so later changes to them show through this filter.
     */
    public MatchFilter(List<MatchSportsType> sportsTypes, List<MatchState> states) {
        this.sportsTypes = sportsTypes;
        this.states = states;
    }

    public List<MatchSportsType> getSportsTypes() {
        return sportsTypes;
    }

    public void setSportsTypes(List<MatchSportsType> sportsTypes) {
        this.sportsTypes = sportsTypes;
    }

    public List<MatchState> getStates() {
        return states;
    }

    public void setStates(List<MatchState> states) {
        this.states = states;
    }
}
