/*
 * Builds a Cocoon environment for tests without a servlet container. The constructor fills the
 * object model with a command-line request built from the given parameters, attributes and
 * headers, a command-line response and the given context, and sends output to the supplied stream.
 * Redirects and content headers are dropped, and the environment reports itself as not external.
 */
package org.daltalia.runtime.test.framework;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Map;

import org.apache.avalon.framework.logger.Logger;
import org.apache.cocoon.environment.AbstractEnvironment;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.commandline.CommandLineRequest;
import org.apache.cocoon.environment.commandline.CommandLineResponse;

class TestEnvironment extends AbstractEnvironment
{
    TestEnvironment(String uri, Map requestParameters, Map requestAttributes, Map requestHeaders, String contextPath, 
            Context ctx, Logger logger, OutputStream os) throws MalformedURLException
    {
        // The context's real path for "/" becomes the root directory, so ctx must not be null.
        super(uri, null, new File(ctx.getRealPath("/")), null);
        enableLogging(logger);
        
        // The request is given this environment, so it can reach back to it.
        objectModel.put(ObjectModelHelper.REQUEST_OBJECT,
                new CommandLineRequest(this, contextPath, "", "", requestAttributes, requestParameters, requestHeaders));
        objectModel.put(ObjectModelHelper.RESPONSE_OBJECT, new CommandLineResponse());
        objectModel.put(ObjectModelHelper.CONTEXT_OBJECT, ctx);
        
        outputStream = os;
    }

    @Override
    public boolean isExternal()
    {
        return false;
    }

    @Override
    public void redirect(boolean sessionmode, String url) throws IOException
    {
        // Do nothing
    }

    @Override
    public void setContentLength(int length)
    {
        // Do nothing
    }

    @Override
    public void setContentType(String mimeType)
    {
        // Do nothing
    }

    @Override
    public String getContentType()
    {
        // Always null, because setContentType keeps no value.
        return null;
    }
}
