/*
 * Gets a proxy by proxy class and by service name, pings each and prints it. The config it is
 * started with chooses the way: the classpath bundle iceclient (direct endpoints), or the file
 * that -Dice.envPath=file:example/locator.properties or file:example/glacier2.properties names.
 */
public class Example {
    public static void main(String[] args) {
        // Looks up by proxy class. ice_ping throws if the service cannot be reached, so each print
        // runs only after a successful round trip.
        Ice.ObjectPrx byClass = WelraVex.IceClientUtil.getServicePrxByClass(Ice.ObjectPrx.class);
        byClass.ice_ping();
        System.out.println("by class: " + byClass);
        // The same lookup method, here given the service name as a string instead of a class.
        Ice.ObjectPrx byName = WelraVex.IceClientUtil.getServicePrxByClass("Ice.Object");
        byName.ice_ping();
        System.out.println("by name:  " + byName);
        // Exits explicitly so that any non-daemon threads the lookups left running cannot keep the
        // JVM alive.
        System.exit(0);
    }
}
