package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link CompoundReceiver} that just puts inner results in a collection.
 */
public class SimpleCompoundReceiver extends CompoundReceiver<Collection<Object>> {

    /**
     *
     * @param innerReceivers The receivers this receiver collects from.
     */
    public SimpleCompoundReceiver(DataReceiver... innerReceivers) {
        super(innerReceivers);
    }

    @Override
    public Collection<Object> getResult() {
        // Holds one entry per inner receiver, in the order the receivers are iterated. A new list
        // is built on every call.
        ArrayList<Object> objects = new ArrayList<>();

        for (DataReceiver receiver : receivers) {
            objects.add(receiver.getResult());
        }

        return objects;
    }
}
