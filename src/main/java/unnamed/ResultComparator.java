package unnamed;

import util.Comparator2;
import util.StringUtils;

class ResultComparator implements Comparator2 {
    final Repository repository;

    ResultComparator(Repository repository) {
        this.repository = repository;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Contact3 contact1 = (Contact3) o1;
        Contact3 contact2 = (Contact3) o2;
        int result = StringUtils.compare(contact1.getFirstName(), contact2.getFirstName());
        if (result == 0) {
            result = StringUtils.compare(contact1.getLastName(), contact2.getLastName());
            if (result == 0) {
                result = StringUtils.compare(contact1.getPhones().get(0).getPhone(), contact2
                        .getPhones().get(0).getPhone());
            }
        }

        return result;
    }
}
