package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import tasks.AsyncTask2;
import tasks.TaskCallback;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

public class SrvRecordPicker {
    private AsyncTask2 lookup;

    public AsyncTask2 startLookup(String service, String domain, long timeout, TaskCallback callback) {
        this.lookup = new SrvRecordLookup(service, domain);
        this.lookup.setCallback(callback);
        this.lookup.start(timeout);
        return this.lookup;
    }

    public List<SrvRecordLookup.SrvRecord> fetchRecords() throws TaskFailedException, TaskCancelledException,
            TaskInterruptedException {
        return (List<SrvRecordLookup.SrvRecord>) this.lookup.getResult();
    }

    /**
     * <p>
     * Selects a record among those with the lowest priority value, picking
     * randomly by weight.
     * </p>
     *
     * @return SRV Record or null if no DNS records existed.
     */
    public static SrvRecordLookup.SrvRecord selectRecord(List<SrvRecordLookup.SrvRecord> records) {
        if (records == null || records.size() == 0) {
            return null;
        }

        // Keep only the records with the lowest priority value
        Integer wPriority = Integer.MAX_VALUE;

        List<SrvRecordLookup.SrvRecord> subrecords = new ArrayList();

        Iterator i = records.iterator();

        while (i.hasNext()) {
            SrvRecordLookup.SrvRecord record = (SrvRecordLookup.SrvRecord) i.next();
            if (record.priority < wPriority) {
                wPriority = record.priority;

                subrecords.clear();
                subrecords.add(record);
            } else if (record.priority == wPriority) {
                subrecords.add(record);
            }
        }

        return pickWeighted(subrecords);
    }

    private static SrvRecordLookup.SrvRecord pickWeighted(List<SrvRecordLookup.SrvRecord> subrecords) {
        //Single entry
        if (subrecords.size() == 1) {
            return subrecords.get(0);
        }

        // Move the records with a non-zero weight out of the list;
        // the zero-weight records stay at the front
        List<SrvRecordLookup.SrvRecord> weighted = new ArrayList();

        int x = 0;
        while (x < subrecords.size()) {
            SrvRecordLookup.SrvRecord record = subrecords.get(x);
            if (record.weight == 0) {
                x++;
                continue;
            }

            subrecords.remove(x);
            weighted.add(record);
        }

        // Append the weighted records in random order
        subrecords.addAll(SrvRecordPicker.shuffle(weighted));

        // Calculate the cumulative weight of each record
        int wcumulative = 0;

        for (SrvRecordLookup.SrvRecord record : subrecords) {
            wcumulative += record.weight;
            record.cumulativeWeight = wcumulative;
        }

        int wrand = (new Random()).nextInt(wcumulative + 1);

        for (int k = 0; k < subrecords.size(); k++) {
            SrvRecordLookup.SrvRecord record = subrecords.get(k);
            if (record.cumulativeWeight >= wrand) {
                return record;
            }
        }

        return subrecords.get(0);
    }

    /**
     * <p>
     * Shuffles the records in place.
     * </p>
     */
    static public List<SrvRecordLookup.SrvRecord> shuffle(List<SrvRecordLookup.SrvRecord> subrecords) {
        int randomI;
        int maxValue = subrecords.size();
        Random randomNumberGenerator = new Random();
        SrvRecordLookup.SrvRecord dupRecord;
        for (int i = maxValue - 1; i > 0; i--) {
            randomI = randomNumberGenerator.nextInt(i + 1);
            dupRecord = subrecords.get(i);
            subrecords.set(i, subrecords.get(randomI));
            subrecords.set(randomI, dupRecord);
        }
        return subrecords;
    }
}
