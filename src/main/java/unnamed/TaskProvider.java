/*
 * Starts requests as SmsTaskBase tasks made by the factory and keeps the latest one in
 * currentTask; getServerNames reads that task's result as a String array.
 */
package unnamed;

import net.jalvovia.ByteCountListener;

public class TaskProvider extends TaskHolder implements ServerClient
{
    private final ObjectFactory factory;

    public TaskProvider(ObjectFactory factory)
    {
        this.factory = factory;
    }

    @Override
    public tasks.AsyncTask2 startRequest(String postfix, String endpointName,
                                                String uri, long timeoutInMs, tasks.TaskCallback completion,
                                                ByteCountListener progressListener)
    {
        SmsTaskBase request = createTask();
        request.setMessage(postfix);
        request.setListener(progressListener);
        request.setEndpoint(endpointName, uri);
        // Each request replaces currentTask, so getServerNames reads the result of the latest
        // request; before any request it throws NullPointerException.
        currentTask = request;
        currentTask.setCallback(completion);
        currentTask.start(timeoutInMs);
        return currentTask;
    }

    @Override
    public String[] getServerNames() throws Throwable
    {
        return (String[]) currentTask.getResult();
    }

    private SmsTaskBase createTask()
    {
        return (SmsTaskBase) factory.create();
    }
}
