package net.zdsoft.basedata.remote;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import net.zdsoft.basedata.remote.service.ClassRemoteService;
import net.zdsoft.basedata.remote.service.CourseScheduleRemoteService;
import net.zdsoft.basedata.remote.service.SchoolCalendarRemoteService;
import net.zdsoft.basedata.remote.service.SchoolRemoteService;
import net.zdsoft.basedata.remote.service.SemesterRemoteService;
import net.zdsoft.basedata.remote.service.StudentRemoteService;
import net.zdsoft.basedata.remote.service.UnitRemoteService;
import net.zdsoft.basedata.remote.service.UserRemoteService;

/**
 * Stand-in for the maker's basedata server (not served): exports the eight basedata remote services over
 * Dubbo, on 127.0.0.1:20880, to the registry that zoo.host in wpcf.conf names. They answer from a JSON data
 * file (default stubs/basedata.json) with the tables users (id, realName, ownerId, classId, unitId),
 * students (id, classId), classes (id, classNameDynamic) and units (id, unitName).
 * <p>
 * Run: java -cp 'target/classes:target/lib/*' net.zdsoft.basedata.remote.BasedataServer [data file]
 */
public class BasedataServer {

    private static JSONObject data;

    public static void main(String[] args) throws Exception {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/basedata.json")),
                StandardCharsets.UTF_8));
        Properties conf = new Properties();
        try (InputStream in = BasedataServer.class.getClassLoader().getResourceAsStream("wpcf.conf")) {
            conf.load(in);
        }
        ApplicationConfig application = new ApplicationConfig("basedata-stub");
        application.setQosEnable(false);
        RegistryConfig registry = new RegistryConfig(conf.getProperty("zoo.host"));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", 20880);
        protocol.setHost("127.0.0.1");

        export(application, registry, protocol, UserRemoteService.class, new UserRemoteService() {
            public String findById(String id) {
                return find("users", id);
            }

            public String findByOwnerIds(String[] ownerIds) {
                return findAll("users", "ownerId", ownerIds);
            }
        });
        export(application, registry, protocol, StudentRemoteService.class, new StudentRemoteService() {
            public String findByClassIds(String[] classIds) {
                return findAll("students", "classId", classIds);
            }
        });
        export(application, registry, protocol, ClassRemoteService.class, new ClassRemoteService() {
            public String findById(String id) {
                return find("classes", id);
            }
        });
        export(application, registry, protocol, UnitRemoteService.class, new UnitRemoteService() {
            public String findById(String id) {
                return find("units", id);
            }
        });
        export(application, registry, protocol, CourseScheduleRemoteService.class, new CourseScheduleRemoteService() {
        });
        export(application, registry, protocol, SchoolCalendarRemoteService.class, new SchoolCalendarRemoteService() {
        });
        export(application, registry, protocol, SemesterRemoteService.class, new SemesterRemoteService() {
        });
        export(application, registry, protocol, SchoolRemoteService.class, new SchoolRemoteService() {
        });
        System.out.println("basedata services exported");
        Thread.currentThread().join();
    }

    private static <T> void export(ApplicationConfig application, RegistryConfig registry, ProtocolConfig protocol,
            Class<T> type, T impl) {
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setApplication(application);
        service.setRegistry(registry);
        service.setProtocol(protocol);
        service.setInterface(type);
        service.setRef(impl);
        service.export();
    }

    /** the row of the table with this id as JSON, or null when there is none */
    private static String find(String table, String id) {
        for (Object row : data.getJSONArray(table)) {
            if (id != null && id.equals(((JSONObject) row).getString("id"))) {
                return row.toString();
            }
        }
        return null;
    }

    /** the rows of the table whose field holds one of the values, as a JSON array */
    private static String findAll(String table, String field, String[] values) {
        JSONArray rows = new JSONArray();
        for (Object row : data.getJSONArray(table)) {
            if (Arrays.asList(values).contains(((JSONObject) row).getString(field))) {
                rows.add(row);
            }
        }
        return rows.toJSONString();
    }
}
