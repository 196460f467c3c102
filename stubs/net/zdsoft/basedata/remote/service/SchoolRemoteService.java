package net.zdsoft.basedata.remote.service;

/**
 * Stand-in for the maker's basedata Dubbo interface SchoolRemoteService (not served); the project only injects it.
 */
public interface SchoolRemoteService {
}
