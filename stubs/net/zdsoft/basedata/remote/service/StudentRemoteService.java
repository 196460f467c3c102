package net.zdsoft.basedata.remote.service;

/**
 * Stand-in for the maker's basedata Dubbo interface StudentRemoteService (not served): the called member.
 */
public interface StudentRemoteService {

    /** the students of these classes as a JSON array */
    String findByClassIds(String[] classIds);
}
