/*
 * Boots a fresh container holding the in-memory repository, an organization of the groups in
 * organization.groups, and the auto-version service. It then builds each component element of
 * every conf/portal/configuration.xml through its first public constructor, passing InitParams or
 * a registered component by type. Each addCronJob plugin becomes a Quartz job whose ${...}
 * settings come from system properties. The default scheduler is cleared first and returned
 * unstarted.
 */
package org.welvelix.container;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.services.cms.documents.AutoVersionService;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.organization.OrganizationService;

/**
 * Stand-in launcher that does the platform's part: it creates the container with the stand-in
 * repository, organization and auto-version services, creates the components of every
 * conf/portal/configuration.xml on the class path, schedules their cron jobs with Quartz, and
 * prints the "collaboration" workspace after each run of a job. It runs until it is stopped.
 */
public class Launcher {
  private static final Pattern SETTING = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");

  public static void main(String[] args) throws Exception {
    boot().start();
  }

  /** Boots the container from the configuration; the returned scheduler holds its jobs and is not started. */
  public static Scheduler boot() throws Exception {
    ExoContainer container = new ExoContainer();
    ExoContainerContext.setCurrentContainer(container);
    RepositoryService repositoryService = new RepositoryService();
    container.registerComponentInstance(repositoryService);
    String groups = System.getProperty("organization.groups", "/platform/administrators,/platform/users");
    container.registerComponentInstance(new OrganizationService(List.of(groups.split(","))));
    container.registerComponentInstance(new AutoVersionService());

    Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
    scheduler.clear();
    scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
      public String getName() {
        return "tree";
      }

      public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
        repositoryService.tree("collaboration").forEach(System.out::println);
      }
    });
    Enumeration<URL> configurations = Launcher.class.getClassLoader().getResources("conf/portal/configuration.xml");
    while (configurations.hasMoreElements()) {
      Element configuration = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configurations.nextElement().openStream()).getDocumentElement();
      for (Element component : elements(configuration, "component")) {
        InitParams initParams = new InitParams();
        for (Element param : elements(component, "value-param")) {
          initParams.put(text(param, "name"), new ValueParam(text(param, "value")));
        }
        Constructor<?> constructor = Class.forName(text(component, "type")).getConstructors()[0];
        Object[] arguments = Arrays.stream(constructor.getParameterTypes()).map(type -> type == InitParams.class ? initParams : container.getComponentInstanceOfType(type)).toArray();
        container.registerComponentInstance(constructor.newInstance(arguments));
      }
      for (Element plugin : elements(configuration, "component-plugin")) {
        if (text(plugin, "set-method").equals("addCronJob")) {
          Map<String, String> info = new HashMap<>();
          for (Element property : elements(plugin, "property")) {
            info.put(property.getAttribute("name"), resolve(property.getAttribute("value")));
          }
          scheduler.scheduleJob(JobBuilder.newJob(Class.forName(info.get("job")).asSubclass(Job.class)).withIdentity(info.get("jobName"), info.get("groupName")).build(),
                                TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(info.get("expression"))).build());
        }
      }
    }
    return scheduler;
  }

  private static List<Element> elements(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    Element[] elements = new Element[nodes.getLength()];
    Arrays.setAll(elements, i -> (Element) nodes.item(i));
    return List.of(elements);
  }

  private static String text(Element parent, String tag) {
    return resolve(elements(parent, tag).get(0).getTextContent().trim());
  }

  /** Replaces ${name} and ${name:default} with system properties, an unset one without default with "". */
  private static String resolve(String value) {
    Matcher matcher = SETTING.matcher(value);
    StringBuilder resolved = new StringBuilder();
    while (matcher.find()) {
      String fallback = matcher.group(2) == null ? "" : matcher.group(2);
      matcher.appendReplacement(resolved, Matcher.quoteReplacement(System.getProperty(matcher.group(1), fallback)));
    }
    return matcher.appendTail(resolved).toString();
  }
}
