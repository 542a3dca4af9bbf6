/*
 * Stand-in for the application's own Ice services, which are not part of this library: it hosts,
 * at the endpoints given first, a servant under each identity given after them, answers any
 * request that needs no Slice types (ice_ping, ice_isA, ice_id, ice_ids) and prints each request
 * it serves. Run with the Ice 3.6 jar only:
 *   java -cp ICE_JAR stubs/IceServices.java "tcp -h 127.0.0.1 -p 10001" Ice.ObjectV1 Ice.ProcessV1
 */
public class IceServices {
    public static void main(String[] args) {
        Ice.Communicator communicator = Ice.Util.initialize();
        Ice.ObjectAdapter adapter = communicator.createObjectAdapterWithEndpoints("Services", args[0]);
        Ice.Object servant = new Ice.ObjectImpl() {
            @Override
            public Ice.DispatchStatus __dispatch(IceInternal.Incoming in, Ice.Current current) {
                System.out.println("request: " + current.operation + " on " + current.id.name);
                return super.__dispatch(in, current);
            }
        };
        for (int i = 1; i < args.length; i++) {
            adapter.add(servant, Ice.Util.stringToIdentity(args[i]));
        }
        adapter.activate();
        System.out.println("serving " + (args.length - 1) + " identities at " + args[0]);
        // Nothing in the stub calls shutdown, so this blocks until the process is killed, as
        // Hosts.stop does.
        communicator.waitForShutdown();
    }
}
