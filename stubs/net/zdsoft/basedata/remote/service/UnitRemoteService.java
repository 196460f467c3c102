package net.zdsoft.basedata.remote.service;

/**
 * Stand-in for the maker's basedata Dubbo interface UnitRemoteService (not served): the called member.
 */
public interface UnitRemoteService {

    /** a unit as JSON, or null */
    String findById(String id);
}
