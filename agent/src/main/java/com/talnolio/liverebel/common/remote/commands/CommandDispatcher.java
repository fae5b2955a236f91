/*
 * Routes incoming tasks to public static methods, found by reflection in the given classes and
 * keyed by method name, and posts each result or failure back through the task context's sender.
 * The constructor scans the classes once. dispatch looks up the command, invokes it with zero, one
 * or two arguments, and catches every throwable from the invocation so that a failure becomes a
 * post carrying a status code. stop sets a flag that another thread may set while a task runs;
 * after that, results are dropped and failures are only logged. Commands named as quiet are logged
 * only when trace is enabled.
 */
package com.talnolio.liverebel.common.remote.commands;

import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.javarebel.LogFileContent;
import com.talnolio.javarebel.Logger;
import com.talnolio.javarebel.LoggerFactory;
import com.talnolio.liverebel.common.remote.RemoteCommandException;
import com.talnolio.liverebel.common.remote.RemoteExecutionException;
import com.talnolio.liverebel.common.remote.ResponseSender;
import com.talnolio.liverebel.common.remote.TaskContext;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher
{
	private static final Logger log;

	static
	{
		// The class object is resolved through loadClass and cached before the logger is created
		// from it.
		CommandDispatcher.commandDispatcherClass = (CommandDispatcher.commandDispatcherClass == null ? 
				(CommandDispatcher.commandDispatcherClass = (loadClass("com.talnolio.liverebel.common.remote.commands.CommandDispatcher"))) 
				: CommandDispatcher.commandDispatcherClass);
		log = (LoggerFactory.getLogger(CommandDispatcher.commandDispatcherClass));
	}
	/**
	 * Maps a command name to its Method in registration order. If a later class declares a method
	 * with the same name, that method replaces the earlier value.
	 */
	private final Map commands;
	private final Set quietCommands;
	/**
	 * Volatile so that a stop() call from another thread is seen by a dispatch already in
	 * progress.
	 */
	private volatile boolean stopped;
	/**
	 * These class caches are filled lazily by the ternary-and-loadClass pattern wherever they are
	 * used.
	 */
	static Class commandDispatcherClass;
	static Class taskClass;
	static Class taskContextClass;
	static Class conflictExceptionClass;
	static Class httpStatusExceptionClass;

	// Loads the failure exception classes up front.
	static
	{
		(conflictExceptionClass == null ? (conflictExceptionClass = (loadClass("com.talnolio.liverebel.common.remote.commands.ConflictException"))) : conflictExceptionClass).getName();
		(httpStatusExceptionClass == null ? (httpStatusExceptionClass = (loadClass("com.talnolio.liverebel.common.remote.commands.HttpStatusException"))) : httpStatusExceptionClass).getName();
	}

	public CommandDispatcher(final Class[] commandClasses, final String[] quietCommands) {
		this.commands = (buildCommandMap(commandClasses));
		// The quiet list is copied into a set, so later changes to the array have no effect.
		this.quietCommands = (new HashSet(Arrays.asList(quietCommands)));
	}

	private static Map buildCommandMap(final Class[] commandClasses) {
		final Map commands = (new LinkedHashMap());
		for (int i = 0; i < commandClasses.length; ++i) {
			registerMethods(commands, commandClasses[i]);
		}
		if (CommandDispatcher.log.isTraceEnabled()) {
			CommandDispatcher.log.trace(new StringBuffer().append("Found commands: ").append(commands.keySet()).toString());
		}
		return commands;
	}

	// Public static methods taking (), (Task) or (Task, TaskContext) become commands named after the method.
	private static void registerMethods(final Map commands, final Class commandClass) {
		final Method[] methods = commandClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; ++i) {
			final Method method = methods[i];
			final int modifiers = method.getModifiers();
			// Non-public and instance methods are skipped silently, without any log.
			if ((modifiers & Modifier.PUBLIC) != 0x0) {
				if ((modifiers & Modifier.STATIC) != 0x0) {
					final String name = method.getName();
					final Class[] parameters = method.getParameterTypes();
					final int num = parameters.length;
					if (num != 0) {
						// A parameter list is rejected when the first type is not Task or a
						// subtype, when there are three or more, or when the second does not match
						// TaskContext. Zero-parameter methods skip the check.
						if (!(taskClass == null ? (taskClass = (loadClass("com.talnolio.liverebel.common.remote.commands.Task"))) : taskClass).isAssignableFrom(parameters[0]) || (num != 1 && (num != 2 || !(taskContextClass == null ? (taskContextClass = (loadClass("com.talnolio.liverebel.common.remote.TaskContext"))) : taskContextClass).isAssignableFrom(parameters[1])))) {
							// Methods starting with "set" whose signature does not fit are logged
							// at trace and skipped instead of raising a warning.
							if (name.startsWith("set")) {
								CommandDispatcher.log.trace("Ignoring method for command '{}': {}", name, method);
								continue;
							}
							CommandDispatcher.log.warn("Found illegal method for command '{}': {}", name, method);
							continue;
						}
					}
					// Makes the method invocable through reflection even when its declaring class
					// is not public.
					method.setAccessible(true);
					// Overloads share one key, so only one of them survives. getDeclaredMethods
					// has no fixed order, so which overload wins is not defined.
					commands.put(name, method);
				}
			}
		}
	}

	private boolean shouldLog(final Task task) {
		// With trace enabled every task is logged. With only debug enabled, a task is logged
		// unless its command is in the quiet set. With neither, nothing is logged.
		return CommandDispatcher.log.isTraceEnabled() || (CommandDispatcher.log.isDebugEnabled() && !this.quietCommands.contains(task.command));
	}

	public void stop() {
		this.stopped = true;
	}

	public void dispatch(final Task task, final TaskContext context) {
		if (shouldLog(task)) {
			CommandDispatcher.log.debug("Task {} received: {} {}", new Object[] { new Long(task.taskId), task.command, task.parameters });
		}
		try {
			invokeCommand(task, context);
		}
		catch (RemoteCommandException e) {
			CommandDispatcher.log.debug("Task {} failed: {}", new Long(task.taskId), e.getMessage());
		}
		catch (Throwable e) {
			// Once stopped, interruption is treated as an expected outcome, and other failures are
			// logged but not reported.
			if (this.stopped) {
				if (e instanceof InterruptedException) {
					CommandDispatcher.log.debug("Task {} was interrupted.", new Long(task.taskId));
				}
				else {
					CommandDispatcher.log.error(new StringBuffer().append("Task ").append(task.taskId).append(" failed:").toString(), e);
					CommandDispatcher.log.debug("Ignoring the task failure as the worker is stopped.");
				}
			}
			else {
				try {
					// Any error raised while sending the failure is logged at debug and swallowed,
					// so dispatch does not rethrow it.
					sendFailure(task, e, context.getSender());
				}
				catch (Throwable sendError) {
					if (sendError instanceof RemoteExecutionException) {
						final RemoteExecutionException re = (RemoteExecutionException)sendError;
						CommandDispatcher.log.debug("Executing '{}' failed with status code {}: {}", new Object[] { re.getTarget(), new Integer(re.getStatusCode()), re.getMessage() });
					}
					else if (sendError instanceof RemoteCommandException) {
						CommandDispatcher.log.debug(sendError.getMessage());
					}
					else {
						CommandDispatcher.log.debug("Failed to send error:", sendError);
					}
				}
			}
		}
	}

	private void invokeCommand(final Task task, final TaskContext taskContext) throws Throwable {
		final Method method = (Method) this.commands.get(task.command);
		if (method == null) {
			// An unknown command becomes a 404 HttpStatusException, which dispatch then reports
			// through sendFailure with that status.
			throw new HttpStatusException(404, new StringBuffer().append("Unknown command '").append(task.command).append("'.").toString());
		}
		Object result;
		try {
			// Registration admits only zero, one or two parameters, so the default branch is
			// reached only if the map was filled some other way.
			switch (method.getParameterTypes().length) {
			case 0: {
				result = method.invoke(null, new Object[0]);
				break;
			}
			case 1: {
				result = method.invoke(null, new Object[] { task });
				break;
			}
			case 2: {
				result = method.invoke(null, new Object[] { task, taskContext });
				break;
			}
			default: {
				throw new AssertionError(new StringBuffer().append("Unexpected method ").append(method).toString());
			}
			}
		}
		catch (InvocationTargetException e) {
			// Unwrapping passes the command's own exception to dispatch, so the instanceof checks
			// in sendFailure see its real type.
			throw e.getTargetException();
		}
		if (shouldLog(task)) {
			// Collections and maps are logged by size rather than content. For example, a list of
			// 12 entries logs "finished with 12 results."
			if (result instanceof Collection) {
				final Collection coll = (Collection)result;
				CommandDispatcher.log.debug(new StringBuffer().append("Task ").append(task.taskId).append(" finished with ").append(coll.size()).append(" results.").toString());
			}
			else if (result instanceof Map) {
				final Map map = (Map)result;
				CommandDispatcher.log.debug(new StringBuffer().append("Task ").append(task.taskId).append(" finished with ").append(map.size()).append(" results.").toString());
			}
			else {
				CommandDispatcher.log.debug(new StringBuffer().append("Task ").append(task.taskId).append(" finished: ").append(result).toString());
			}
		}
		// The flag is checked only after the command returns, so a stop during a long-running
		// command discards its result.
		if (this.stopped) {
			CommandDispatcher.log.debug("Ignoring the task result as the worker is stopped.");
		}
		else {
			sendResult(task, result, taskContext.getSender());
		}
	}

	private static void sendResult(final Task task, final Object result, final ResponseSender sender) throws Throwable {
		// File and LogFileContent results go as a multipart upload under the key "file". Any other
		// result, including null, is serialized to JSON.
		if (result instanceof File || result instanceof LogFileContent) {
			final Map args = new HashMap();
			args.put("taskId", new Long(task.taskId));
			args.put("file", result);
			sender.postMultipart(task.getReturnPath(), args);
		}
		else {
			final String reply = JSONValue.toJSONString(result);
			sender.post(task.getReturnPath(), task.getIdParameters(), reply);
		}
	}

	private static void sendFailure(final Task task, final Throwable e, final ResponseSender sender) {
		String returnMessage;
		int returnCode;
		// The status sent is 409 for ConflictException, the exception's own code for
		// HttpStatusException, and 500 otherwise. Unknown throwables send their full stack trace as the body.
		if (e instanceof ConflictException) {
			returnCode = 409;
			returnMessage = e.getMessage();
			CommandDispatcher.log.debug(new StringBuffer().append("Task ").append(task.taskId).append(" failed: ").append(returnMessage).toString());
		}
		else if (e instanceof HttpStatusException) {
			returnCode = ((HttpStatusException)e).getStatusCode();
			returnMessage = e.getMessage();
			CommandDispatcher.log.debug(new StringBuffer().append("Task ").append(task.taskId).append(" failed with status ").append(returnCode).append(": ").append(returnMessage).toString());
		}
		else if (e instanceof RemoteExecutionException) {
			final RemoteExecutionException re = (RemoteExecutionException)e;
			returnCode = 500;
			returnMessage = new StringBuffer().append("Executing '").append(re.getTarget()).append("' failed with status code ").append(re.getStatusCode()).append(": ").append(re.getMessage()).toString();
			CommandDispatcher.log.debug(new StringBuffer().append("Task ").append(task.taskId).append(" failed as executing '").append(re.getTarget()).append("' failed with status code ").append(re.getStatusCode()).append(": ").append(re.getMessage()).toString());
		}
		else {
			returnCode = 500;
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			returnMessage = sw.getBuffer().toString();
			CommandDispatcher.log.debug(new StringBuffer().append("Task ").append(task.taskId).append(" failed with status ").append(returnCode).append(":").toString(), e);
		}
		// A null exception message is sent as an empty body.
		if (returnMessage == null) {
			returnMessage = "";
		}
		final Map params = new HashMap();
		params.put("taskId", new Long(task.taskId));
		params.put("code", new Integer(returnCode));
		// Every failure posts to one fixed path with the task id and code as parameters,
		// regardless of the command.
		sender.post("/commandcenter/fail", params, returnMessage);
	}

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, keeping the cause, so
	 * the static initializers can call it without a try block.
	 */
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
