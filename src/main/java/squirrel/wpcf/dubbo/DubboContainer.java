/*
 * Builds one lazily created container of Dubbo remote service proxies. The private constructor
 * reads the registry host and credentials from the server's properties. It then reflects over its
 * own fields, and for each field marked with DubboInject it creates a reference bound to the
 * shared application and registry settings. It assigns the resulting proxy to the field and also
 * records it in a map keyed by the field's name. getService and getBean look proxies up by that
 * name, so callers must pass the exact field name, such as "userRemoteService".
 */
package squirrel.wpcf.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.zdsoft.basedata.remote.service.ClassRemoteService;
import net.zdsoft.basedata.remote.service.CourseScheduleRemoteService;
import net.zdsoft.basedata.remote.service.SchoolCalendarRemoteService;
import net.zdsoft.basedata.remote.service.SchoolRemoteService;
import net.zdsoft.basedata.remote.service.SemesterRemoteService;
import net.zdsoft.basedata.remote.service.StudentRemoteService;
import net.zdsoft.basedata.remote.service.UnitRemoteService;
import net.zdsoft.basedata.remote.service.UserRemoteService;

import org.apache.commons.lang.StringUtils;

import squirrel.wpcf.server.SquirrelServer;

public class DubboContainer {
	

	@DubboInject
	private UserRemoteService userRemoteService;
	@DubboInject
	private CourseScheduleRemoteService courseScheduleRemoteService;
	@DubboInject
	private SchoolCalendarRemoteService schoolCalendarRemoteService;
	@DubboInject
	private SemesterRemoteService semesterRemoteService;
	@DubboInject
	private SchoolRemoteService schoolRemoteService;
	@DubboInject
	private StudentRemoteService studentRemoteService;
	@DubboInject
	private ClassRemoteService classRemoteService;
	@DubboInject
	private UnitRemoteService unitRemoteService;
	
	
	private String zooHost;
	private String zooName;
	private String zooPassword;
	
	/**
	 * Filled only during construction, with field names as keys and proxies as values; an unknown
	 * name yields null.
	 */
	private Map<String, Object> serviceMap = new HashMap<>();
	
	/**
	 * Marked volatile so that the double-checked locking in getContainer hands other threads a
	 * fully built instance.
	 */
	private static volatile DubboContainer container;

	private DubboContainer() {
		zooHost = SquirrelServer.properties.getProperty("zoo.host");
		zooName = SquirrelServer.properties.getProperty("zoo.username");
		zooPassword = SquirrelServer.properties.getProperty("zoo.password");
        ApplicationConfig application = new ApplicationConfig();
        application.setName("squirrel-wpcf-server");

        RegistryConfig registry = new RegistryConfig();
        registry.setAddress(zooHost);
        registry.setCheck(true);
        registry.setUsername(zooName);
        registry.setPassword(zooPassword);
		
		Field[] fields = getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			// Reset for each field so that a url from one annotated field never carries over to
			// the next.
			String url = "";
			Field field = fields[i];
			boolean flag = false;
			Annotation[] annotations = field.getAnnotations();
			if (annotations != null && annotations.length > 0){
				for (Annotation annotation : annotations) {
					if(annotation.annotationType().hashCode() == DubboInject.class.hashCode()){
						DubboInject d = (DubboInject) annotation;
						url = d.url();
						flag = true;
						break;
					}
				}
			}
			
			if (flag){
		        // Needed because the fields are private; without it, field.set would throw
		        // IllegalAccessException.
		        field.setAccessible(true);
		        Class<?> typeClass = field.getType();
		        
		        ReferenceConfig reference = new ReferenceConfig();
		        reference.setApplication(application);
		        reference.setRegistry(registry);
		        reference.setInterface(typeClass);
		        // An empty url leaves discovery to the registry, while a non-empty one points the
		        // reference directly at that address.
		        if (!StringUtils.isEmpty(url)){
		        	reference.setUrl(url);
		        }
		        
		        try {
					field.set(this, reference.get());
					serviceMap.put(field.getName(), reference.get());
				} catch (IllegalAccessException e) {
					// If the assignment fails, the field stays null and no map entry is added, so
					// getBean returns null for that name.
					e.printStackTrace();
				}
			}
		}
	}
	
	public Object getBean(String name){
		return serviceMap.get(name);
	}
	
	
	public static DubboContainer getContainer(){
		if (container == null){
			synchronized (DubboContainer.class) {
				if (container == null){
					container = new DubboContainer();
				}
			}
		}
		return container;
	}
	

	/**
	 * The cast is unchecked, so a wrong target type shows up as a ClassCastException where the
	 * caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getService(String name){
		return (T) getContainer().getBean(name);
	}
	
}
