package com.fenrolio.android.singletons;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.sync.Connection;

import java.io.IOException;
import java.util.Objects;

/**
 * This singleton retains the result of an initial attempt to reach the DNS check URL,
 * telling whether the host name could be resolved.
 */
public class PmdDnsDiscovery
{
    PmdDnsDiscovery()
    {

    }

    /**
     * @return - false only if the DNS check request failed because the host could not be resolved;
     * the result is cached until refreshed
     */
    public boolean getInitialDnsSucceeded()
    {

        // The first call, and every refresh, makes a blocking HTTP request on the calling thread.
        if( dnsSucceeded == null )
        {
            try
            {
                PMDUtils.connectToHttpGet(Connection.getDnsCheckUrl()).getResponseCode();

                dnsSucceeded = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Only a message containing "Unable to resolve host" counts as a DNS failure; any
                // other IOException counts as success. An IOException with a null message also
                // counts as success.
                dnsSucceeded = !Objects.toString( e.getMessage(), "" ).contains("Unable to resolve host");
            }
        }

        return dnsSucceeded;
    }

    public void refreshInitialDnsSucceeded()
    {
        dnsSucceeded = null;
        getInitialDnsSucceeded();
    }

    /**
     * Shared by all instances; null means not yet checked.
     */
    private static volatile Boolean dnsSucceeded;
}
