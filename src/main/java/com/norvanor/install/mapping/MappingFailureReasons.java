package com.norvanor.install.mapping;

/**
 * Each constant carries an explicit id equal to its declaration position (0 to 7). getReasonById
 * maps the ids back by hand, so a new constant needs a matching case there.
 */
public enum MappingFailureReasons {
    CERTIFICATE_VALIDATION_FAILED(0),
    DESERIALIZATION_ERROR(1),
    FILE_MISSING(2),
    MANIFEST_PARSE_FAILED(3),
    TARGET_INCOMPATIBLE_WITH_SHELL(4),
    OUT_OF_DISK_SPACE(5),
    TARGET_MIN_SDK_INCOMPATIBLE_WITH_SHELL(6),
    OUT_OF_CACHE_SPACE(7);
    private int id;

    MappingFailureReasons(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public static MappingFailureReasons getReasonById(int id){
        MappingFailureReasons toReturn;
        switch(id){
            case 0:
                toReturn = CERTIFICATE_VALIDATION_FAILED;
                break;
            case 1:
                toReturn = DESERIALIZATION_ERROR;
                break;
            case 2:
                toReturn = FILE_MISSING;
                break;
            case 3:
                toReturn = MANIFEST_PARSE_FAILED;
                break;
            case 4:
                toReturn = TARGET_INCOMPATIBLE_WITH_SHELL;
                break;
            case 5:
                toReturn = OUT_OF_DISK_SPACE;
                break;
            case 6:
                toReturn = TARGET_MIN_SDK_INCOMPATIBLE_WITH_SHELL;
                break;
            case 7:
                toReturn = OUT_OF_CACHE_SPACE;
                break;
            // Any id outside 0 to 7 yields null, so callers must handle a null reason.
            default:
                toReturn = null;
        }
        return toReturn;
    }
}
