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
        ContactRecord contact1 = (ContactRecord) o1;
        ContactRecord contact2 = (ContactRecord) o2;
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
