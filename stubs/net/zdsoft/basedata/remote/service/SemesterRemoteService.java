package net.zdsoft.basedata.remote.service;

/**
 * Stand-in for the maker's basedata Dubbo interface SemesterRemoteService (not served); the project only injects it.
 */
public interface SemesterRemoteService {
}
