package net.zdsoft.basedata.remote.service;

/**
 * Stand-in for the maker's basedata Dubbo interface ClassRemoteService (not served): the called member.
 */
public interface ClassRemoteService {

    /** a class as JSON, or null */
    String findById(String id);
}
