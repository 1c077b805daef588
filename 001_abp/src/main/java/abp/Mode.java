package abp;

import java.io.Serializable;

/**
 * Represents the learning mode of a set of adaptive tables
 */
enum Mode implements Serializable {

    /**
     * Indicates that the tables should update themselves
     */
    LEARN,
    /**
     * Indicates that the tables should not update themselves
     */
    GREEDY;
}
