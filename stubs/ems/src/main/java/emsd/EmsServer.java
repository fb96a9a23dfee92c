/*
 * Stand-in for the TIBCO EMS server (tibemsd), which is not served: an embedded,
 * non-persistent ActiveMQ Classic broker on tcp://localhost:PORT, with
 * EmsServerPlugin adding the EMS server's connection monitor topics and its
 * answers to TibjmsAdmin, a VirtualTopic that fills the queues
 * $sys.shared.NAME.TOPIC of shared subscriptions from their topic, and the
 * scheduler that holds messages sent with a delivery delay. Two of them on two
 * ports make a failover pair.
 *
 *   java emsd.EmsServer [port]      (default 7222; runs until killed)
 *
 * Tests start it in-process and stop() it to make the server fail.
 */
package emsd;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualTopic;

public class EmsServer
{
    private final BrokerService _broker = new BrokerService();

    public EmsServer(int port) throws Exception
    {
        _broker.setBrokerName("emsd-" + port);
        _broker.setPersistent(false);
        _broker.setUseJmx(false);
        _broker.setUseShutdownHook(false);
        _broker.setPlugins(new BrokerPlugin[] { new EmsServerPlugin() });
        VirtualTopic shared = new VirtualTopic();
        shared.setName(">");
        shared.setPrefix("$sys.shared.*.");
        VirtualDestinationInterceptor interceptor = new VirtualDestinationInterceptor();
        interceptor.setVirtualDestinations(new VirtualDestination[] { shared });
        _broker.setDestinationInterceptors(new DestinationInterceptor[] { interceptor });
        _broker.setSchedulerSupport(true);
        _broker.addConnector("tcp://localhost:" + port);
        _broker.start();
        _broker.waitUntilStarted();
    }

    public BrokerService getBroker()
    {
        return _broker;
    }

    public void stop() throws Exception
    {
        _broker.stop();
        _broker.waitUntilStopped();
    }

    public static void main(String[] args) throws Exception
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 7222;
        EmsServer server = new EmsServer(port);
        System.out.println("EMS server stand-in listening on tcp://localhost:" + port);
        server.getBroker().waitUntilStopped();
    }
}
