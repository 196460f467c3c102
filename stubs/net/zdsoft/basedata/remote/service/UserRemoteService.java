package net.zdsoft.basedata.remote.service;

/**
 * Stand-in for the maker's basedata Dubbo interface UserRemoteService (not served): the called members.
 */
public interface UserRemoteService {

    /** a user as JSON, or null */
    String findById(String id);

    /** the users of these owners as a JSON array */
    String findByOwnerIds(String[] ownerIds);
}
