/*
 * Exposes Puppet Enterprise lookups to a langchain4j agent. Each @Tool text is the description the
 * model reads when it picks a call, and each method forwards to the shared PEClient. The
 * RequestContext argument is marked @ToolMemoryId, so langchain4j fills it from the chat's memory
 * id rather than from model output, and it goes along with every client call. The seven patching
 * and vulnerability tools run throwIfNoPatchingEntitlement first, so they throw before contacting
 * PE when that entitlement is missing. The two Forge list tools look up each module separately and
 * carry on past a module that fails.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.pe.Service;
import com.veltenor.ai.pe.orchestrator.JobsPaginationInput;
import com.veltenor.ai.pe.orchestrator.PlanJobPaginationInput;
import com.veltenor.ai.pe.orchestrator.ScheduledJobPaginationInput;
import com.veltenor.ai.pe.patching.BasicPagination;
import com.veltenor.ai.pe.patching.GroupParams;
import com.veltenor.ai.pe.primary.ModuleRelease;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolMemoryId;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Methods to expose Tools to the AI
 */
@Slf4j
public class InfraAssistantTools {
    /**
     * Read only by queryPuppetDB, which takes the PuppetDB agent's model settings from it.
     */
    final ServiceConfig serviceConfig;
    /**
     * Shared by every tool. queryPuppetDB hands it to the PuppetDbAgent it creates, and every
     * other tool calls it directly with the injected RequestContext.
     */
    final PEClient peClient;
    /**
     * Consulted only through throwIfNoPatchingEntitlement, on every patching or vulnerability tool
     * call rather than once at construction.
     */
    final Entitlements entitlements;

    /**
     * Stores the three collaborators without checks, so a null one shows up only as a
     * NullPointerException when a tool that uses it runs.
     */
    public InfraAssistantTools(ServiceConfig serviceConfig, PEClient peClient, Entitlements entitlements) {
        this.serviceConfig = serviceConfig;
        this.peClient = peClient;
        this.entitlements = entitlements;
    }

    /**
     * Shares PEClient.getServiceStatuses with getServiceMetrics. This tool asks for the "info"
     * level and the other asks for "debug", and that string is the only difference between them.
     */
    @Tool("""
            Returns a map of service names to service statuses for the given Puppet Enterprise component.
            For Puppet Server, this includes status of the CA, code manager, and file sync.  Puppet Enterprise is only considered
            to be in a properly functioning state if puppet server, puppetdb, node classifier, and orchestrator are in a running
            state.
            """)
    public JsonNode getServiceStatus(@ToolMemoryId RequestContext context, Service service) {
        log.debug("Executing getServiceStatus for {}", service);
        return peClient.getServiceStatuses(service, "info", context);
    }

    @Tool("""
            Returns a map of of service name to service metrics including JVM and resource profiling data for the given Puppet
            Enterprise component. Metrics for puppet server include metrics for http calls, puppet function and resource usage,
            catalogs, code manager deployments, jruby usage, and function and resource profiling.
            Puppet Server uses a pool of jrubies to schedule work. Users looking for insight into performance issues
            with Puppet server will frequently want to know how many free jrubies they have and what the average lock
            wait time is. If the number of free jrubies is close to 0 or the average lock wait time is high, this would
            indicate a server that is overloaded and needs tuning.
            The Puppet Server metrics also have function and resource metrics including counts of how often they are used in code.
            These function and resource counts can be used to identify functions and resources that are consuming more resourced
            than expected.
            Metrics for puppetdb include the database queue depth. When providing metrics information, convert units to a human
            readable form.
            """)
    public JsonNode getServiceMetrics(@ToolMemoryId RequestContext context, Service service) {
        log.debug("Executing getServiceMetrics for {}", service);
        // The "debug" level is the only thing that separates this tool from getServiceStatus;
        // passing "info" here would make the two return the same call's result.
        return peClient.getServiceStatuses(service, "debug", context);
    }

    /**
     * Going by both tool descriptions, the model calls this to get PQL and then calls runPqlQuery
     * in PuppetDBTools to execute it. This method returns whatever the nested agent answers,
     * unchanged.
     */
    @Tool("""
            Accepts a natural language question about PuppetDB data (e.g., node activity, catalog
            runs, reports, facts, resources, or events), and generates a PQL query to answer the users question.
            Use this tool for help writing PQL")
            """)
    public PuppetDbAgent.PuppetDbAgentResponse queryPuppetDB(@ToolMemoryId RequestContext context, String query) {
        // A new PuppetDbAgent is built on every call from the configured model settings and the
        // shared client, so no agent instance carries anything over between tool calls.
        PuppetDbAgent agent = new PuppetDbAgent(serviceConfig.getPuppetDbAgentModelConfig(), peClient);
        log.debug("Executing queryPuppetDB {}", query);
        // The nested agent receives the same RequestContext that langchain4j injected for this
        // tool call.
        PuppetDbAgent.PuppetDbAgentResponse response =  agent.chat(context, query);
        log.debug("result: {}", response.toString());
        return response;
    }

    @Tool("""
            Returns an array of node groups. Each entry in the array corresponds to a node group which has a name, id,
            environment, classification (classes), if its an environment group and other fields
            """)
    public JsonNode getNodeGroups(@ToolMemoryId RequestContext context) {
        log.debug("Executing getNodeGroup");
        return peClient.getGroups(context);
    }

    @Tool("""
            Returns an array of environments from the node classifier's environment data. The responses tell you which
            environments are available, whether a named environment exists, and which classes exist in a certain
            environment.
            """)
    public JsonNode getEnvironments(@ToolMemoryId RequestContext context) {
        log.debug("Executing getEnvironments");
        // Returns the node classifier environment data; the description tells the model to use it
        // to check whether a named environment exists before tools that take an environment
        // argument.
        return peClient.getEnvironments(context);
    }

    @Tool("""
            Fetches information about the currently authenticated user, such as their id, login,
            email, roles, groups, superuser status.
            """)
    public JsonNode getCurrentUser(@ToolMemoryId RequestContext context) {
        // Returns the client's JSON unchanged, without the debug log line that most tools here
        // write. getUsers and getRoles below work the same way.
        return peClient.getCurrentUser(context);
    }

    @Tool("""
            Fetches information about the all users in the system including their id, login,
            email, roles, groups, superuser status.
            """)
    public JsonNode getUsers(@ToolMemoryId RequestContext context) {
        return peClient.getUsers(context);
    }

    @Tool("""
            Provides detailed information on all defined user roles, including role names,
            descriptions, and the permissions granted by each role.
            """)
    public JsonNode getRoles(@ToolMemoryId RequestContext context) {
        return peClient.getRoles(context);
    }

    @Tool("""
            Lists all Puppet modules deployed
            The output includes each module's name, version information, and which environment they are in.
            """)
    public JsonNode getModules(@ToolMemoryId RequestContext context) {
        log.debug("Executing getModules");
        // Module listing from PE; the Forge tools further down take author-name module names,
        // which the model is expected to derive from this output.
        return peClient.getPuppetModules(context);
    }

    @Tool("""
            Retrieve a list of patch groups defined in the system. Use this tool to view existing patch groups,
            check group configurations, see which nodes belong to each group, and review pending package updates.
            Returns details about patch group names, descriptions, node lists (certnames), maintenance windows,
            blackout windows, package updates, security updates, and nodes requiring updates. The node_list field
            contains certnames that can be used with other node-specific tools.
            """)
    public JsonNode getPatchGroups(@ToolMemoryId RequestContext context, GroupParams params) {
        log.debug("Executing getPatchGroups");
        // Runs before the client call, so on an installation without PREMIUM_PATCHING the
        // exception is thrown and the patch-groups request is never sent. Each patching and
        // vulnerability tool below keeps this same order.
        throwIfNoPatchingEntitlement();
        // The group parameters are forwarded as the model filled them in; nothing here sets
        // defaults.
        return peClient.getPatchGroups(context, params);
    }

    @Tool("""
            Retrieve a list of patch jobs defined in Advanced Patching. Use this tool to view existing patching
            schedules, check patch job configurations, monitor job parameters, and see scheduling information.
            Returns details about job descriptions, patching parameters (yum/dpkg/zypper settings, reboot behavior,
            timeouts, security-only options), target patch groups, schedule frequencies, next run times, and
            maintenance window settings. The patch_group_id field can be used with other patch group tools.
            """)
    public JsonNode getPatchJobs(@ToolMemoryId RequestContext context, BasicPagination pagination) {
        log.debug("Executing getPatchJobs");
        throwIfNoPatchingEntitlement();
        // Pagination is forwarded unchanged; no page size or offset bounds are applied in this
        // class.
        return peClient.getPatchJobs(context, pagination);
    }

    @Tool("""
            Returns a summary of the patch status for a specific node. Use this tool to get an overview of a
            server's patching status, including maintenance and blackout windows, available package updates,
            security updates, and last patch run time. Requires a node's certname which can be provided by
            the user or obtained from other tools such as the node_list field from getPatchGroups, certname
            fields from getNodesAffectedByVulnerability, or by querying the queryPuppetDb tool. This provides
            a quick snapshot of a node's patch readiness and scheduling constraints.
            """)
    public JsonNode getNodePatchSummary(@ToolMemoryId RequestContext context, String certname) {
        log.debug("Executing getNodePatchSummary");
        throwIfNoPatchingEntitlement();
        // The certname is forwarded without validation. The description points the model to
        // node_list, getNodesAffectedByVulnerability or PuppetDB to obtain one.
        return peClient.getNodePatchSummary(context, certname);
    }

    @Tool("""
            Retrieve a list of all vulnerabilities detected in the system. Use this tool to view security vulnerabilities
            across your infrastructure, check vulnerability severity levels, examine CVSS scores, or identify which nodes
            are affected by specific security issues. Returns vulnerability details including names, severity ratings,
            CVSS scores and versions, and the count of affected nodes.
            Use this tool to get an overview of all vulnerabilities. For detailed information about a specific vulnerability,
            use the vulnerability details tool.
            """)
    public JsonNode getVulnerabilities(@ToolMemoryId RequestContext context) {
        log.debug("Executing getVulnerabilities");
        throwIfNoPatchingEntitlement();
        return peClient.getVulnerabilities(context);
    }

    @Tool("""
            Retrieve detailed information about a specific vulnerability by its ID. Use this tool to get comprehensive
            details about a particular security vulnerability, including CVE numbers, detailed summary, recommended
            solutions, affected packages, and impacted nodes. Requires a vulnerability UUID which can be obtained from the
            vulnerabilities list tool.
            """)
    public JsonNode getVulnerability(@ToolMemoryId RequestContext context, String vulnerabilityId) {
        log.debug("Executing getVulnerability");
        throwIfNoPatchingEntitlement();
        // The vulnerability id is forwarded as given; its UUID form is not checked here.
        return peClient.getVulnerability(context, vulnerabilityId);
    }

    @Tool("""
            Retrieve a list of nodes (servers) affected by a specific vulnerability. Use this tool to identify which
            servers are impacted by a particular security vulnerability, view required and available package updates,
            check patch availability, and see scheduled patching information. Requires a vulnerability UUID - if you
            don't have the UUID, first use the vulnerabilities list tool to find it.
            """)
    public JsonNode getNodesAffectedByVulnerability(@ToolMemoryId RequestContext context, String vulnerabilityId) {
        log.debug("Executing getNodesAffectedByVulnerability");
        throwIfNoPatchingEntitlement();
        // Uses the same vulnerability id as getVulnerability and gives the certnames that
        // getNodePatchSummary and getVulnerabilitiesAffectingNode accept.
        return peClient.getNodesAffectedByVulnerability(context, vulnerabilityId);
    }

    @Tool("""
            Retrieve a list of vulnerabilities affecting a specific node (server). Use this tool to check what security
            vulnerabilities exist on a particular server, view severity levels and CVSS scores for that node, and
            determine patch availability. Requires a node's certname which can be provided by the user or obtained
            from other tools such as the certname fields from getNodesAffectedByVulnerability, the node_list field
            from getPatchGroup, or by querying the queryPuppetDb tool. This provides the inverse view of the
            vulnerability-to-nodes relationship - showing all vulnerabilities impacting one specific server.
            """)
    public JsonNode getVulnerabilitiesAffectingNode(@ToolMemoryId RequestContext context, String certname) {
        log.debug("Executing getVulnerabilitiesAffectingNode");
        throwIfNoPatchingEntitlement();
        // The inverse lookup of getNodesAffectedByVulnerability, keyed by certname and forwarded
        // without checks.
        return peClient.getVulnerabilitiesAffectingNode(context, certname);
    }

    @Tool("""
            Lists all deployments of Puppet code, including those that are queued,
            currently in progress, or failed. Also lists the state of every known FileSync client.
            """)
    public JsonNode getDeployStatus(@ToolMemoryId RequestContext context) {
        log.debug("Executing getDeployStatus");
        // Takes no arguments beyond the context, so the model always gets the full deployment and
        // FileSync client listing.
        return peClient.getDeployStatus(context);
    }

    @Tool("""
            Get the latest released version for a list of one or more modules from the Puppet Forge.
            Each module name must be in the format of {author}-{name}.
            """)
    public String getLatestModuleVersionForList(@ToolMemoryId RequestContext context, List<String> list) {
        // String.join on the list runs before any lookup. An empty list logs an empty name list
        // and makes the method return an empty string.
        log.debug("Executing getLatestModuleVersionForList for modules: {}", String.join(", ", list));
        // Lookups run one at a time in list order, and each yields one line; the lines are joined
        // with newlines. For ["puppetlabs-stdlib", "x-y"] where only the second lookup fails, the
        // result is "Module=puppetlabs-stdlib, Latest version=" plus the returned version, a
        // newline, then "Error '<message>' while processing forge response for module x-y".
        return String.join("\n", list.stream().map(item -> {
                                       try {
                                           return "Module=" + item + ", Latest version=" + peClient.getLatestModuleVersion(item, context);
                                       } catch (Exception e) {
                                           String errorMessage = "Error '" + e.getMessage() + "' while processing forge response for module " + item;
                                           log.error(errorMessage);
                                           return errorMessage;
                                       }
                                   }
        ).collect(Collectors.toList()));

    }

    @Tool("""
            Get data for the latest release of each module in a list of one or more modules from the Puppet Forge.
            This data includes version, license, source url, dependencies, operating support, requirements, description,
            tags, supported, tasks, plans, created_at, updated_at, and deleted_at. The module name must be in the
            format of {author}-{name}.
            """)
    public List<ModuleRelease> getLatestModuleReleaseForList(@ToolMemoryId RequestContext context, List<String> list) {
        log.debug("Executing getLatestModuleReleaseForList for modules: {}", String.join(", ", list));
        // One lookup per name in list order, so index i of the result belongs to index i of the
        // input even when a lookup fails. An empty input gives an empty list.
        return list.stream().map(item -> {
                                     try {
                                         return peClient.getLatestModuleRelease(item, context);
                                     } catch (Exception e) {
                                         // A failed lookup is logged and leaves null at that
                                         // position. Consumers of this list must tolerate null
                                         // entries.
                                         log.error("Error '{}' while processing forge response for module {}", e.getMessage(), item);
                                         return null;
                                     }
                                 }
        ).collect(Collectors.toList());
    }

    @Tool("""
            List all the tasks available within a given environment. If a specific environment
            is not provided by the user, then default to querying for the "production" environment.
            
            Use the `getTask` tool to get more information about a specific task, if necessary. If querying
            the `getTask` tool with the output of this tool, take the `id` field and use the url
            segments after "orchestrator/v1/tasks/" as the taskId. For example, an `id` field from this
            tool of "https://puppet-enterprise.example.com:8143/orchestrator/v1/tasks/package/install"
            translates to the taskId "package/install" for the `getTask` tool.
            """)
    public JsonNode getTasks(@ToolMemoryId RequestContext context, String environment) {
        log.debug("Executing getTasks");
        // The "production" default in the description is left to the model; the environment
        // argument is forwarded unchanged.
        return peClient.getTasks(context, environment);
    }

    @Tool("""
            Get task metadata like description, parameters, and what files the task contains. The taskId should be
            in the form of "<module_name>/<task_name>" (eg, "package/install" as the name of a task otherwise known as
            "package::install"). If the task is the default task within a module use "init" as the task name
            (eg "package/init" for the task otherwise known as "package")." If a specific environment
            is not provided by the user, then default to querying for the "production" environment.
            
            If this tool is used as after querying tasks from the `getTasks` tool, the environment parameter must be
            the same as given to that tool.
            """)
    public JsonNode getTask(@ToolMemoryId RequestContext context, String taskId, String environment) {
        log.debug("Executing getTask for taskId: {}", taskId);
        // taskId goes through as given, so the model must already have turned "package::install"
        // or a task URL into the "package/install" form the description asks for.
        return peClient.getTask(context, taskId, environment);
    }

    @Tool("""
            List all the plans available within a given environment. If a specific environment
            is not provided by the user, then default to querying for the "production" environment.
            
            Use the `getPlan` tool to get more information about a specific plan, if necessary. If querying
            the `getPlan` tool with the output of this tool, take the `id` field and use the url
            segments after "orchestrator/v1/plans/" as the planId. For example, an `id` field from this
            tool of "https://puppet-enterprise.example.com:8143/orchestrator/v1/plans/profile/firewall"
            translates to the planId "profile/firewall" for the `getPlan` tool.
            """)
    public JsonNode getPlans(@ToolMemoryId RequestContext context, String environment) {
        log.debug("Executing getPlans");
        // As with getTasks, no environment default is applied here; the ids in this result feed
        // getPlan after the URL prefix is stripped.
        return peClient.getPlans(context, environment);
    }

    @Tool("""
            Get plan metadata like description and parameters if they exist. The planId should be in the form
            of "<module_name>/<plan_name>" (eg, "profile/firewall" as the name of a plan otherwise known as
            "profile::firewall"). If a specific environment is not provided by the user, then default to querying
            for the "production" environment.
            
            If this tool is used as after querying plans from the `getPlans` tool, the environment parameter must be
            the same as given to that tool.
            """)
    public JsonNode getPlan(@ToolMemoryId RequestContext context, String planId, String environment) {
        log.debug("Executing getPlan for planId: {}", planId);
        // planId and environment are forwarded unchanged. Passing a different environment from the
        // one used for getPlans can look up the plan in the wrong environment.
        return peClient.getPlan(context, planId, environment);
    }

    @Tool("""
            Retrieves completed job runs from PE, including ad-hoc and scheduled Puppet runs (the deploy job type),
            on-demand and scheduled tasks (the task job type), and sub-tasks within plans (the plan_task job type).
            Each job includes metadata such as the "owner", which is a User object like those returned by the
            `getUsers` tool.
            """)
    public JsonNode getJobs(@ToolMemoryId RequestContext context, JobsPaginationInput input) {
        log.debug("Executing getJobs");
        // The pagination input object is built by langchain4j from the model's arguments and
        // forwarded as is; no paging defaults are set here.
        return peClient.getJobs(context, input);
    }

    @Tool("""
            Get the events - individual steps or actions - that occurred for a specific job (task or deploy) run.
            These can be useful in debugging why a job failed. Find the job ID from the `getJobs` tool output.
            """)
    public JsonNode getJobEvents(@ToolMemoryId RequestContext context, String jobId) {
        log.debug("Executing getJobEvents");
        // jobId is expected to come from getJobs output and is forwarded without checks.
        return peClient.getJobEvents(context, jobId);
    }

    @Tool("""
            List plan job runs from PE, representing complete plan executions. Each job includes metadata
            such as the "owner", which is a User object like those returned by the`getUsers` tool.
            """)
    public JsonNode getPlanJobs(@ToolMemoryId RequestContext context, PlanJobPaginationInput input) {
        log.debug("Executing getPlanJobs");
        // Completed plan runs are listed separately from getJobs; plan_task entries there are
        // sub-tasks of these runs.
        return peClient.getPlanJobs(context, input);
    }

    @Tool("""
            "Get the events - the individual steps or actions - that occurred for a specific plan job run.
            These can be useful in debugging why a plan failed. Find the plan job ID from the `getPlanJobs` tool output.
            """)
    public JsonNode getPlanJobEvents(@ToolMemoryId RequestContext context, String planJobId) {
        log.debug("Executing getPlanJobEvents");
        // planJobId is expected to come from getPlanJobs output and is forwarded without checks.
        return peClient.getPlanJobEvents(context, planJobId);
    }

    @Tool("""
            List scheduled jobs from PE. These are puppet runs (the deploy job type), tasks (task job
            type), or plans (plan job type) that are scheduled to occur in the future. To
            correlate scheduled jobs to previous job executions compute when a scheduled would
            run and then query the `getJobs` or `getPlanJobs` tools matching their
            started_timestamp fields with the computed schedules.
            
            Each scheduled job includes at op level field called `name`, however the human readable
            task or plan name is nested within the `input` field.
            """)
    public JsonNode getScheduledJobs(@ToolMemoryId RequestContext context, ScheduledJobPaginationInput input) {
        log.debug("Executing getScheduledJobs");
        // Pagination input is forwarded unchanged. Matching schedules to past runs is left to the
        // model, which uses getJobs and getPlanJobs as the description explains.
        return peClient.getScheduledJobs(context, input);
    }

    /**
     * Guards the seven patching and vulnerability tools. It throws an unchecked RuntimeException,
     * so those tools keep plain signatures, and the message is worded for an end user rather than
     * a developer.
     */
    private void throwIfNoPatchingEntitlement() {
        if (!entitlements.isEntitled(EntitlementType.PREMIUM_PATCHING)) {
            throw new RuntimeException("Premium Patching is not enabled for this PE installation. Please contact support to upgrade your license.");
        }
    }
}
