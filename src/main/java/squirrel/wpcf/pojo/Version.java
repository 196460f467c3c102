/*
 * Mutable holder that pairs a class identifier string with three long version counters, exposed
 * through plain getters and setters with no checks; unset counters read as zero and the identifier
 * as null.
 */
package squirrel.wpcf.pojo;

public class Version
{
    private String classId;
    private long s_version;
    private long l_version;
    private long now_version;
    public String getClassId()
    {
        return classId;
    }
    public void setClassId(String classId)
    {
        this.classId = classId;
    }
    public long getS_version()
    {
        return s_version;
    }
    public void setS_version(long s_version)
    {
        this.s_version = s_version;
    }
    public long getL_version()
    {
        return l_version;
    }
    public void setL_version(long l_version)
    {
        this.l_version = l_version;
    }
    public long getNow_version()
    {
        return now_version;
    }
    public void setNow_version(long now_version)
    {
        this.now_version = now_version;
    }
}
