/*
 * Builds, once at class initialization, int tables that turn each THBaseService argument or result
 * field constant into a small fixed case number. Each array is sized from the runtime values() of
 * its _Fields enum. Each known constant's slot is then set to 1, 2, 3 and so on, and any other
 * slot keeps Java's default 0. Every write has its own try block that swallows NoSuchFieldError,
 * so a constant absent at runtime only drops its own case. No array reads another, so the only
 * ordering rule is that an array exists before its slots are written.
 */
package com.alibaba.hbase.thrift2.generated;

/**
 * Lookup tables from the ordinal of each THBaseService argument and result
 * field enum to a switch case index; fields missing at runtime stay 0.
 */
class THBaseServiceFieldMap {
    /**
     * Each field pairs one service operation with Args or Result. It is indexed by ordinal() of
     * THBaseService.<operation>_args._Fields or _result._Fields. It holds that constant's case
     * number, or 0 when no case was assigned. Java requires each blank static final here to be
     * assigned exactly once in the static block, so a new pair needs both a declaration and an
     * allocation. The final modifier fixes only the array reference; the slots remain ordinary
     * writable ints.
     */
    static final int[] existsArgsFields;
    /**
     * The case numbers are local to each array: 1 is SUCCESS in this result table but IO in tables
     * for operations whose result holds only IO, such as putResultFields. Code that switches on a
     * value must use the table for the same enum it took the ordinal from.
     */
    static final int[] existsResultFields;
    static final int[] existsAllArgsFields;
    static final int[] existsAllResultFields;
    static final int[] getArgsFields;
    static final int[] getResultFields;
    static final int[] getMultipleArgsFields;
    static final int[] getMultipleResultFields;
    /**
     * Like the other result tables whose enum gets only IO, this array has a single assigned case.
     * Even so, its length follows the runtime enum, so constants not listed below still have valid
     * slots that read 0.
     */
    static final int[] putArgsFields;
    static final int[] putResultFields;
    static final int[] checkAndPutArgsFields;
    static final int[] checkAndPutResultFields;
    static final int[] putMultipleArgsFields;
    static final int[] putMultipleResultFields;
    static final int[] deleteSingleArgsFields;
    static final int[] deleteSingleResultFields;
    static final int[] deleteMultipleArgsFields;
    static final int[] deleteMultipleResultFields;
    static final int[] checkAndDeleteArgsFields;
    static final int[] checkAndDeleteResultFields;
    static final int[] incrementArgsFields;
    static final int[] incrementResultFields;
    static final int[] appendArgsFields;
    static final int[] appendResultFields;
    static final int[] openScannerArgsFields;
    static final int[] openScannerResultFields;
    static final int[] getScannerRowsArgsFields;
    static final int[] getScannerRowsResultFields;
    /**
     * This is one of two result tables that assign a case to IA. Here IA is case 2, after IO. In
     * getScannerRowsResultFields, IA is case 3, because SUCCESS takes 1 there.
     */
    static final int[] closeScannerArgsFields;
    static final int[] closeScannerResultFields;
    static final int[] mutateRowArgsFields;
    static final int[] mutateRowResultFields;
    static final int[] getScannerResultsArgsFields;
    static final int[] getScannerResultsResultFields;
    static final int[] getRegionLocationArgsFields;
    static final int[] getRegionLocationResultFields;
    static final int[] getAllRegionLocationsArgsFields;
    static final int[] getAllRegionLocationsResultFields;
    /**
     * This table assigns the most cases in the class, seven arguments from TABLE through
     * ROW_MUTATIONS. A switch over it therefore needs cases 1 to 7, with 0 left for anything
     * unknown.
     */
    static final int[] checkAndMutateArgsFields;
    static final int[] checkAndMutateResultFields;
    static final int[] getTableDescriptorArgsFields;
    static final int[] getTableDescriptorResultFields;
    static final int[] getTableDescriptorsArgsFields;
    static final int[] getTableDescriptorsResultFields;
    static final int[] tableExistsArgsFields;
    static final int[] tableExistsResultFields;
    static final int[] getTableDescriptorsByPatternArgsFields;
    static final int[] getTableDescriptorsByPatternResultFields;
    static final int[] getTableDescriptorsByNamespaceArgsFields;
    static final int[] getTableDescriptorsByNamespaceResultFields;
    static final int[] getTableNamesByPatternArgsFields;
    static final int[] getTableNamesByPatternResultFields;
    static final int[] getTableNamesByNamespaceArgsFields;
    static final int[] getTableNamesByNamespaceResultFields;
    static final int[] createTableArgsFields;
    static final int[] createTableResultFields;
    static final int[] deleteTableArgsFields;
    static final int[] deleteTableResultFields;
    static final int[] truncateTableArgsFields;
    static final int[] truncateTableResultFields;
    static final int[] enableTableArgsFields;
    static final int[] enableTableResultFields;
    static final int[] disableTableArgsFields;
    static final int[] disableTableResultFields;
    static final int[] isTableEnabledArgsFields;
    static final int[] isTableEnabledResultFields;
    static final int[] isTableDisabledArgsFields;
    static final int[] isTableDisabledResultFields;
    static final int[] isTableAvailableArgsFields;
    static final int[] isTableAvailableResultFields;
    static final int[] isTableAvailableWithSplitArgsFields;
    static final int[] isTableAvailableWithSplitResultFields;
    static final int[] addColumnFamilyArgsFields;
    static final int[] addColumnFamilyResultFields;
    static final int[] deleteColumnFamilyArgsFields;
    static final int[] deleteColumnFamilyResultFields;
    static final int[] modifyColumnFamilyArgsFields;
    static final int[] modifyColumnFamilyResultFields;
    static final int[] modifyTableArgsFields;
    static final int[] modifyTableResultFields;
    static final int[] createNamespaceArgsFields;
    static final int[] createNamespaceResultFields;
    static final int[] modifyNamespaceArgsFields;
    static final int[] modifyNamespaceResultFields;
    static final int[] deleteNamespaceArgsFields;
    static final int[] deleteNamespaceResultFields;
    static final int[] getNamespaceDescriptorArgsFields;
    static final int[] getNamespaceDescriptorResultFields;
    /**
     * The static block allocates this array but assigns no slot. Every ordinal of
     * listNamespaceDescriptors_args._Fields therefore looks up 0. If that enum has no constants,
     * the array has length 0 and cannot be indexed at all.
     */
    static final int[] listNamespaceDescriptorsArgsFields;
    /**
     * This is the only table allocated at its declaration. Java runs static field initializers and
     * static blocks in textual order, so this allocation runs before the block below, which writes
     * its slots first. Moving the allocation into the block would need it placed ahead of those
     * two writes.
     */
    static final int[] listNamespaceDescriptorsResultFields = new int[THBaseService.listNamespaceDescriptors_result._Fields.values().length];

    static {
        // Accessing a named enum constant that the loaded class lacks throws NoSuchFieldError. The
        // empty catch then leaves that slot at 0, and the next statement still runs. Only
        // NoSuchFieldError is caught. If a whole _Fields class cannot be loaded, the error leaves
        // the block, and this class fails to initialize.
        try { listNamespaceDescriptorsResultFields[THBaseService.listNamespaceDescriptors_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { listNamespaceDescriptorsResultFields[THBaseService.listNamespaceDescriptors_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        // The allocation uses the runtime length of the args enum and is followed by no writes.
        // For example, with three constants the table would be [0, 0, 0], so any switch on it
        // reaches only its 0 or default branch.
        listNamespaceDescriptorsArgsFields = new int[THBaseService.listNamespaceDescriptors_args._Fields.values().length];

        // For operations that return a value, the result table gives SUCCESS case 1 and IO case 2.
        // Worked through: if the runtime enum declares SUCCESS then IO, the array becomes [1, 2].
        // If it declares them in the other order, the array is [2, 1], and SUCCESS still reaches
        // case 1.
        getNamespaceDescriptorResultFields = new int[THBaseService.getNamespaceDescriptor_result._Fields.values().length];
        try { getNamespaceDescriptorResultFields[THBaseService.getNamespaceDescriptor_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getNamespaceDescriptorResultFields[THBaseService.getNamespaceDescriptor_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        // For a single-argument operation, the one known constant gets case 1. If NAME were
        // missing from the runtime enum, the catch would leave every slot at 0, which matches the
        // args table of listNamespaceDescriptors.
        getNamespaceDescriptorArgsFields = new int[THBaseService.getNamespaceDescriptor_args._Fields.values().length];
        try { getNamespaceDescriptorArgsFields[THBaseService.getNamespaceDescriptor_args._Fields.NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        // For operations whose result enum gets only IO, IO takes case 1 instead of 2, because
        // numbering starts at 1 in every array and no SUCCESS entry is written.
        deleteNamespaceResultFields = new int[THBaseService.deleteNamespace_result._Fields.values().length];
        try { deleteNamespaceResultFields[THBaseService.deleteNamespace_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        deleteNamespaceArgsFields = new int[THBaseService.deleteNamespace_args._Fields.values().length];
        try { deleteNamespaceArgsFields[THBaseService.deleteNamespace_args._Fields.NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        modifyNamespaceResultFields = new int[THBaseService.modifyNamespace_result._Fields.values().length];
        try { modifyNamespaceResultFields[THBaseService.modifyNamespace_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        modifyNamespaceArgsFields = new int[THBaseService.modifyNamespace_args._Fields.values().length];
        // NAMESPACE_DESC is the single known argument in both the createNamespace and the
        // modifyNamespace tables. Each table has its own array, so filling one never touches the
        // other, even though their layouts match.
        try { modifyNamespaceArgsFields[THBaseService.modifyNamespace_args._Fields.NAMESPACE_DESC.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        createNamespaceResultFields = new int[THBaseService.createNamespace_result._Fields.values().length];
        try { createNamespaceResultFields[THBaseService.createNamespace_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        createNamespaceArgsFields = new int[THBaseService.createNamespace_args._Fields.values().length];
        try { createNamespaceArgsFields[THBaseService.createNamespace_args._Fields.NAMESPACE_DESC.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        modifyTableResultFields = new int[THBaseService.modifyTable_result._Fields.values().length];
        try { modifyTableResultFields[THBaseService.modifyTable_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        modifyTableArgsFields = new int[THBaseService.modifyTable_args._Fields.values().length];
        try { modifyTableArgsFields[THBaseService.modifyTable_args._Fields.DESC.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        modifyColumnFamilyResultFields = new int[THBaseService.modifyColumnFamily_result._Fields.values().length];
        try { modifyColumnFamilyResultFields[THBaseService.modifyColumnFamily_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        // TABLE_NAME and COLUMN take cases 1 and 2 in the same way for modifyColumnFamily,
        // deleteColumnFamily and addColumnFamily. Each table still reads the ordinal of its own
        // nested enum, and those ordinals need not line up across the three.
        modifyColumnFamilyArgsFields = new int[THBaseService.modifyColumnFamily_args._Fields.values().length];
        try { modifyColumnFamilyArgsFields[THBaseService.modifyColumnFamily_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { modifyColumnFamilyArgsFields[THBaseService.modifyColumnFamily_args._Fields.COLUMN.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        deleteColumnFamilyResultFields = new int[THBaseService.deleteColumnFamily_result._Fields.values().length];
        try { deleteColumnFamilyResultFields[THBaseService.deleteColumnFamily_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        deleteColumnFamilyArgsFields = new int[THBaseService.deleteColumnFamily_args._Fields.values().length];
        try { deleteColumnFamilyArgsFields[THBaseService.deleteColumnFamily_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { deleteColumnFamilyArgsFields[THBaseService.deleteColumnFamily_args._Fields.COLUMN.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        addColumnFamilyResultFields = new int[THBaseService.addColumnFamily_result._Fields.values().length];
        try { addColumnFamilyResultFields[THBaseService.addColumnFamily_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        addColumnFamilyArgsFields = new int[THBaseService.addColumnFamily_args._Fields.values().length];
        try { addColumnFamilyArgsFields[THBaseService.addColumnFamily_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { addColumnFamilyArgsFields[THBaseService.addColumnFamily_args._Fields.COLUMN.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        // This table follows the SUCCESS=1, IO=2 layout. The args table after it adds SPLIT_KEYS
        // as case 2, next to TABLE_NAME as case 1.
        isTableAvailableWithSplitResultFields = new int[THBaseService.isTableAvailableWithSplit_result._Fields.values().length];
        try { isTableAvailableWithSplitResultFields[THBaseService.isTableAvailableWithSplit_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { isTableAvailableWithSplitResultFields[THBaseService.isTableAvailableWithSplit_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        isTableAvailableWithSplitArgsFields = new int[THBaseService.isTableAvailableWithSplit_args._Fields.values().length];
        try { isTableAvailableWithSplitArgsFields[THBaseService.isTableAvailableWithSplit_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { isTableAvailableWithSplitArgsFields[THBaseService.isTableAvailableWithSplit_args._Fields.SPLIT_KEYS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        isTableAvailableResultFields = new int[THBaseService.isTableAvailable_result._Fields.values().length];
        try { isTableAvailableResultFields[THBaseService.isTableAvailable_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { isTableAvailableResultFields[THBaseService.isTableAvailable_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        isTableAvailableArgsFields = new int[THBaseService.isTableAvailable_args._Fields.values().length];
        try { isTableAvailableArgsFields[THBaseService.isTableAvailable_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        // The isTableDisabled, isTableEnabled and isTableAvailable tables share one layout:
        // SUCCESS and IO for the result, TABLE_NAME alone for the arguments. Each write is still
        // guarded separately, so one missing constant leaves its neighbours filled.
        isTableDisabledResultFields = new int[THBaseService.isTableDisabled_result._Fields.values().length];
        try { isTableDisabledResultFields[THBaseService.isTableDisabled_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { isTableDisabledResultFields[THBaseService.isTableDisabled_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        isTableDisabledArgsFields = new int[THBaseService.isTableDisabled_args._Fields.values().length];
        try { isTableDisabledArgsFields[THBaseService.isTableDisabled_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        isTableEnabledResultFields = new int[THBaseService.isTableEnabled_result._Fields.values().length];
        try { isTableEnabledResultFields[THBaseService.isTableEnabled_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { isTableEnabledResultFields[THBaseService.isTableEnabled_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        isTableEnabledArgsFields = new int[THBaseService.isTableEnabled_args._Fields.values().length];
        try { isTableEnabledArgsFields[THBaseService.isTableEnabled_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        // disableTable and enableTable return no SUCCESS entry. Their result tables map IO to 1,
        // and their args tables map TABLE_NAME to 1.
        disableTableResultFields = new int[THBaseService.disableTable_result._Fields.values().length];
        try { disableTableResultFields[THBaseService.disableTable_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        disableTableArgsFields = new int[THBaseService.disableTable_args._Fields.values().length];
        try { disableTableArgsFields[THBaseService.disableTable_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        enableTableResultFields = new int[THBaseService.enableTable_result._Fields.values().length];
        try { enableTableResultFields[THBaseService.enableTable_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        enableTableArgsFields = new int[THBaseService.enableTable_args._Fields.values().length];
        try { enableTableArgsFields[THBaseService.enableTable_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        truncateTableResultFields = new int[THBaseService.truncateTable_result._Fields.values().length];
        try { truncateTableResultFields[THBaseService.truncateTable_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        // Worked through: if the runtime truncateTable_args enum holds TABLE_NAME and
        // PRESERVE_SPLITS in that order, the array is [1, 2]. If PRESERVE_SPLITS were absent,
        // values().length would be 1 and the array would be [1]; its line would throw
        // NoSuchFieldError and be skipped.
        truncateTableArgsFields = new int[THBaseService.truncateTable_args._Fields.values().length];
        try { truncateTableArgsFields[THBaseService.truncateTable_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { truncateTableArgsFields[THBaseService.truncateTable_args._Fields.PRESERVE_SPLITS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        deleteTableResultFields = new int[THBaseService.deleteTable_result._Fields.values().length];
        try { deleteTableResultFields[THBaseService.deleteTable_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        deleteTableArgsFields = new int[THBaseService.deleteTable_args._Fields.values().length];
        try { deleteTableArgsFields[THBaseService.deleteTable_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        createTableResultFields = new int[THBaseService.createTable_result._Fields.values().length];
        try { createTableResultFields[THBaseService.createTable_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        // createTable takes DESC as case 1 and SPLIT_KEYS as case 2. modifyTable, above, assigns
        // only DESC, so the two args tables differ at case 2 even though DESC is case 1 in both.
        createTableArgsFields = new int[THBaseService.createTable_args._Fields.values().length];
        try { createTableArgsFields[THBaseService.createTable_args._Fields.DESC.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { createTableArgsFields[THBaseService.createTable_args._Fields.SPLIT_KEYS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        // The ByNamespace and ByPattern tables for table names and table descriptors share one
        // result layout, SUCCESS then IO. On the args side they differ: the namespace variants map
        // only NAME to 1, while the pattern variants map REGEX to 1 and INCLUDE_SYS_TABLES to 2.
        getTableNamesByNamespaceResultFields = new int[THBaseService.getTableNamesByNamespace_result._Fields.values().length];
        try { getTableNamesByNamespaceResultFields[THBaseService.getTableNamesByNamespace_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableNamesByNamespaceResultFields[THBaseService.getTableNamesByNamespace_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getTableNamesByNamespaceArgsFields = new int[THBaseService.getTableNamesByNamespace_args._Fields.values().length];
        try { getTableNamesByNamespaceArgsFields[THBaseService.getTableNamesByNamespace_args._Fields.NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        getTableNamesByPatternResultFields = new int[THBaseService.getTableNamesByPattern_result._Fields.values().length];
        try { getTableNamesByPatternResultFields[THBaseService.getTableNamesByPattern_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableNamesByPatternResultFields[THBaseService.getTableNamesByPattern_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getTableNamesByPatternArgsFields = new int[THBaseService.getTableNamesByPattern_args._Fields.values().length];
        try { getTableNamesByPatternArgsFields[THBaseService.getTableNamesByPattern_args._Fields.REGEX.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableNamesByPatternArgsFields[THBaseService.getTableNamesByPattern_args._Fields.INCLUDE_SYS_TABLES.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        getTableDescriptorsByNamespaceResultFields = new int[THBaseService.getTableDescriptorsByNamespace_result._Fields.values().length];
        try { getTableDescriptorsByNamespaceResultFields[THBaseService.getTableDescriptorsByNamespace_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableDescriptorsByNamespaceResultFields[THBaseService.getTableDescriptorsByNamespace_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getTableDescriptorsByNamespaceArgsFields = new int[THBaseService.getTableDescriptorsByNamespace_args._Fields.values().length];
        try { getTableDescriptorsByNamespaceArgsFields[THBaseService.getTableDescriptorsByNamespace_args._Fields.NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        getTableDescriptorsByPatternResultFields = new int[THBaseService.getTableDescriptorsByPattern_result._Fields.values().length];
        try { getTableDescriptorsByPatternResultFields[THBaseService.getTableDescriptorsByPattern_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableDescriptorsByPatternResultFields[THBaseService.getTableDescriptorsByPattern_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getTableDescriptorsByPatternArgsFields = new int[THBaseService.getTableDescriptorsByPattern_args._Fields.values().length];
        try { getTableDescriptorsByPatternArgsFields[THBaseService.getTableDescriptorsByPattern_args._Fields.REGEX.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableDescriptorsByPatternArgsFields[THBaseService.getTableDescriptorsByPattern_args._Fields.INCLUDE_SYS_TABLES.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        tableExistsResultFields = new int[THBaseService.tableExists_result._Fields.values().length];
        try { tableExistsResultFields[THBaseService.tableExists_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { tableExistsResultFields[THBaseService.tableExists_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        tableExistsArgsFields = new int[THBaseService.tableExists_args._Fields.values().length];
        try { tableExistsArgsFields[THBaseService.tableExists_args._Fields.TABLE_NAME.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        // getTableDescriptors takes TABLES as its only known argument, while getTableDescriptor,
        // next, takes TABLE. The two constants belong to different enums and fill different
        // arrays, each at case 1.
        getTableDescriptorsResultFields = new int[THBaseService.getTableDescriptors_result._Fields.values().length];
        try { getTableDescriptorsResultFields[THBaseService.getTableDescriptors_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableDescriptorsResultFields[THBaseService.getTableDescriptors_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getTableDescriptorsArgsFields = new int[THBaseService.getTableDescriptors_args._Fields.values().length];
        try { getTableDescriptorsArgsFields[THBaseService.getTableDescriptors_args._Fields.TABLES.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        getTableDescriptorResultFields = new int[THBaseService.getTableDescriptor_result._Fields.values().length];
        try { getTableDescriptorResultFields[THBaseService.getTableDescriptor_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getTableDescriptorResultFields[THBaseService.getTableDescriptor_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getTableDescriptorArgsFields = new int[THBaseService.getTableDescriptor_args._Fields.values().length];
        try { getTableDescriptorArgsFields[THBaseService.getTableDescriptor_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        // In checkAndMutate_args, seven constants get cases 1 to 7 in the order written. For
        // example, if COMPARE_OP were the fifth constant declared, its ordinal 4 would hold 5. If
        // the enum were reordered so that COMPARE_OP had ordinal 0, slot 0 would hold 5 instead,
        // and the switch result would be the same.
        checkAndMutateResultFields = new int[THBaseService.checkAndMutate_result._Fields.values().length];
        try { checkAndMutateResultFields[THBaseService.checkAndMutate_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { checkAndMutateResultFields[THBaseService.checkAndMutate_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        checkAndMutateArgsFields = new int[THBaseService.checkAndMutate_args._Fields.values().length];
        try { checkAndMutateArgsFields[THBaseService.checkAndMutate_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { checkAndMutateArgsFields[THBaseService.checkAndMutate_args._Fields.ROW.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        try { checkAndMutateArgsFields[THBaseService.checkAndMutate_args._Fields.FAMILY.ordinal()] = 3; } catch (NoSuchFieldError e) { }
        try { checkAndMutateArgsFields[THBaseService.checkAndMutate_args._Fields.QUALIFIER.ordinal()] = 4; } catch (NoSuchFieldError e) { }
        try { checkAndMutateArgsFields[THBaseService.checkAndMutate_args._Fields.COMPARE_OP.ordinal()] = 5; } catch (NoSuchFieldError e) { }
        try { checkAndMutateArgsFields[THBaseService.checkAndMutate_args._Fields.VALUE.ordinal()] = 6; } catch (NoSuchFieldError e) { }
        try { checkAndMutateArgsFields[THBaseService.checkAndMutate_args._Fields.ROW_MUTATIONS.ordinal()] = 7; } catch (NoSuchFieldError e) { }

        // getAllRegionLocations needs only TABLE, as case 1. getRegionLocation, below, extends the
        // same start with ROW as case 2 and RELOAD as case 3.
        getAllRegionLocationsResultFields = new int[THBaseService.getAllRegionLocations_result._Fields.values().length];
        try { getAllRegionLocationsResultFields[THBaseService.getAllRegionLocations_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getAllRegionLocationsResultFields[THBaseService.getAllRegionLocations_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getAllRegionLocationsArgsFields = new int[THBaseService.getAllRegionLocations_args._Fields.values().length];
        try { getAllRegionLocationsArgsFields[THBaseService.getAllRegionLocations_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        getRegionLocationResultFields = new int[THBaseService.getRegionLocation_result._Fields.values().length];
        try { getRegionLocationResultFields[THBaseService.getRegionLocation_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getRegionLocationResultFields[THBaseService.getRegionLocation_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getRegionLocationArgsFields = new int[THBaseService.getRegionLocation_args._Fields.values().length];
        try { getRegionLocationArgsFields[THBaseService.getRegionLocation_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getRegionLocationArgsFields[THBaseService.getRegionLocation_args._Fields.ROW.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        try { getRegionLocationArgsFields[THBaseService.getRegionLocation_args._Fields.RELOAD.ordinal()] = 3; } catch (NoSuchFieldError e) { }

        // getScannerResults_args maps TABLE, TSCAN and NUM_ROWS to 1, 2 and 3. openScanner_args,
        // further down, stops at TSCAN as case 2. getScannerRows_args puts NUM_ROWS at case 2,
        // after SCANNER_ID.
        getScannerResultsResultFields = new int[THBaseService.getScannerResults_result._Fields.values().length];
        try { getScannerResultsResultFields[THBaseService.getScannerResults_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getScannerResultsResultFields[THBaseService.getScannerResults_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getScannerResultsArgsFields = new int[THBaseService.getScannerResults_args._Fields.values().length];
        try { getScannerResultsArgsFields[THBaseService.getScannerResults_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getScannerResultsArgsFields[THBaseService.getScannerResults_args._Fields.TSCAN.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        try { getScannerResultsArgsFields[THBaseService.getScannerResults_args._Fields.NUM_ROWS.ordinal()] = 3; } catch (NoSuchFieldError e) { }

        // mutateRow's result table gets only IO, as case 1. Its args table maps TABLE to 1 and
        // TROW_MUTATIONS to 2, which differs from the ROW_MUTATIONS constant used by
        // checkAndMutate_args.
        mutateRowResultFields = new int[THBaseService.mutateRow_result._Fields.values().length];
        try { mutateRowResultFields[THBaseService.mutateRow_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        mutateRowArgsFields = new int[THBaseService.mutateRow_args._Fields.values().length];
        try { mutateRowArgsFields[THBaseService.mutateRow_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { mutateRowArgsFields[THBaseService.mutateRow_args._Fields.TROW_MUTATIONS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        // closeScanner has no SUCCESS entry, so IO is case 1 and IA is case 2. Its only argument,
        // SCANNER_ID, is case 1.
        closeScannerResultFields = new int[THBaseService.closeScanner_result._Fields.values().length];
        try { closeScannerResultFields[THBaseService.closeScanner_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { closeScannerResultFields[THBaseService.closeScanner_result._Fields.IA.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        closeScannerArgsFields = new int[THBaseService.closeScanner_args._Fields.values().length];
        try { closeScannerArgsFields[THBaseService.closeScanner_args._Fields.SCANNER_ID.ordinal()] = 1; } catch (NoSuchFieldError e) { }

        // getScannerRows_result is the only result table that assigns three cases. SUCCESS is 1,
        // IO is 2 and IA is 3, so a switch over it needs all three plus 0.
        getScannerRowsResultFields = new int[THBaseService.getScannerRows_result._Fields.values().length];
        try { getScannerRowsResultFields[THBaseService.getScannerRows_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getScannerRowsResultFields[THBaseService.getScannerRows_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        try { getScannerRowsResultFields[THBaseService.getScannerRows_result._Fields.IA.ordinal()] = 3; } catch (NoSuchFieldError e) { }
        getScannerRowsArgsFields = new int[THBaseService.getScannerRows_args._Fields.values().length];
        try { getScannerRowsArgsFields[THBaseService.getScannerRows_args._Fields.SCANNER_ID.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getScannerRowsArgsFields[THBaseService.getScannerRows_args._Fields.NUM_ROWS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        openScannerResultFields = new int[THBaseService.openScanner_result._Fields.values().length];
        try { openScannerResultFields[THBaseService.openScanner_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { openScannerResultFields[THBaseService.openScanner_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        openScannerArgsFields = new int[THBaseService.openScanner_args._Fields.values().length];
        try { openScannerArgsFields[THBaseService.openScanner_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { openScannerArgsFields[THBaseService.openScanner_args._Fields.TSCAN.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        // append and increment share one shape. The result maps SUCCESS to 1 and IO to 2. The
        // arguments map TABLE to 1, and the operation's own object, TAPPEND or TINCREMENT, to 2.
        appendResultFields = new int[THBaseService.append_result._Fields.values().length];
        try { appendResultFields[THBaseService.append_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { appendResultFields[THBaseService.append_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        appendArgsFields = new int[THBaseService.append_args._Fields.values().length];
        try { appendArgsFields[THBaseService.append_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { appendArgsFields[THBaseService.append_args._Fields.TAPPEND.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        incrementResultFields = new int[THBaseService.increment_result._Fields.values().length];
        try { incrementResultFields[THBaseService.increment_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { incrementResultFields[THBaseService.increment_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        incrementArgsFields = new int[THBaseService.increment_args._Fields.values().length];
        try { incrementArgsFields[THBaseService.increment_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { incrementArgsFields[THBaseService.increment_args._Fields.TINCREMENT.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        // checkAndDelete_args lists no COMPARE_OP, so VALUE lands on case 5 here, while
        // checkAndMutate gives it case 6. TDELETE then takes case 6, the last number in this
        // table.
        checkAndDeleteResultFields = new int[THBaseService.checkAndDelete_result._Fields.values().length];
        try { checkAndDeleteResultFields[THBaseService.checkAndDelete_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { checkAndDeleteResultFields[THBaseService.checkAndDelete_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        checkAndDeleteArgsFields = new int[THBaseService.checkAndDelete_args._Fields.values().length];
        try { checkAndDeleteArgsFields[THBaseService.checkAndDelete_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { checkAndDeleteArgsFields[THBaseService.checkAndDelete_args._Fields.ROW.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        try { checkAndDeleteArgsFields[THBaseService.checkAndDelete_args._Fields.FAMILY.ordinal()] = 3; } catch (NoSuchFieldError e) { }
        try { checkAndDeleteArgsFields[THBaseService.checkAndDelete_args._Fields.QUALIFIER.ordinal()] = 4; } catch (NoSuchFieldError e) { }
        try { checkAndDeleteArgsFields[THBaseService.checkAndDelete_args._Fields.VALUE.ordinal()] = 5; } catch (NoSuchFieldError e) { }
        try { checkAndDeleteArgsFields[THBaseService.checkAndDelete_args._Fields.TDELETE.ordinal()] = 6; } catch (NoSuchFieldError e) { }

        // For the multi-row calls, deleteMultiple's result gets SUCCESS and IO, while
        // putMultiple's result gets only IO. Their args tables both use case 2 for the list
        // constant, TDELETES or TPUTS, after TABLE as case 1.
        deleteMultipleResultFields = new int[THBaseService.deleteMultiple_result._Fields.values().length];
        try { deleteMultipleResultFields[THBaseService.deleteMultiple_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { deleteMultipleResultFields[THBaseService.deleteMultiple_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        deleteMultipleArgsFields = new int[THBaseService.deleteMultiple_args._Fields.values().length];
        try { deleteMultipleArgsFields[THBaseService.deleteMultiple_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { deleteMultipleArgsFields[THBaseService.deleteMultiple_args._Fields.TDELETES.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        deleteSingleResultFields = new int[THBaseService.deleteSingle_result._Fields.values().length];
        try { deleteSingleResultFields[THBaseService.deleteSingle_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        deleteSingleArgsFields = new int[THBaseService.deleteSingle_args._Fields.values().length];
        try { deleteSingleArgsFields[THBaseService.deleteSingle_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { deleteSingleArgsFields[THBaseService.deleteSingle_args._Fields.TDELETE.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        putMultipleResultFields = new int[THBaseService.putMultiple_result._Fields.values().length];
        try { putMultipleResultFields[THBaseService.putMultiple_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        putMultipleArgsFields = new int[THBaseService.putMultiple_args._Fields.values().length];
        try { putMultipleArgsFields[THBaseService.putMultiple_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { putMultipleArgsFields[THBaseService.putMultiple_args._Fields.TPUTS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        checkAndPutResultFields = new int[THBaseService.checkAndPut_result._Fields.values().length];
        try { checkAndPutResultFields[THBaseService.checkAndPut_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { checkAndPutResultFields[THBaseService.checkAndPut_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        // checkAndPut_args mirrors checkAndDelete_args position for position: TABLE, ROW, FAMILY,
        // QUALIFIER and VALUE take 1 to 5. TPUT takes case 6 where checkAndDelete uses TDELETE.
        checkAndPutArgsFields = new int[THBaseService.checkAndPut_args._Fields.values().length];
        try { checkAndPutArgsFields[THBaseService.checkAndPut_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { checkAndPutArgsFields[THBaseService.checkAndPut_args._Fields.ROW.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        try { checkAndPutArgsFields[THBaseService.checkAndPut_args._Fields.FAMILY.ordinal()] = 3; } catch (NoSuchFieldError e) { }
        try { checkAndPutArgsFields[THBaseService.checkAndPut_args._Fields.QUALIFIER.ordinal()] = 4; } catch (NoSuchFieldError e) { }
        try { checkAndPutArgsFields[THBaseService.checkAndPut_args._Fields.VALUE.ordinal()] = 5; } catch (NoSuchFieldError e) { }
        try { checkAndPutArgsFields[THBaseService.checkAndPut_args._Fields.TPUT.ordinal()] = 6; } catch (NoSuchFieldError e) { }

        // put and deleteSingle have the same tables. The result maps IO to 1. The arguments map
        // TABLE to 1 and the single operation object, TPUT or TDELETE, to 2.
        putResultFields = new int[THBaseService.put_result._Fields.values().length];
        try { putResultFields[THBaseService.put_result._Fields.IO.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        putArgsFields = new int[THBaseService.put_args._Fields.values().length];
        try { putArgsFields[THBaseService.put_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { putArgsFields[THBaseService.put_args._Fields.TPUT.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        // getMultiple and existsAll both take TABLE and TGETS as cases 1 and 2. get and exists,
        // further down, take TABLE and TGET instead. All four result tables map SUCCESS to 1 and
        // IO to 2.
        getMultipleResultFields = new int[THBaseService.getMultiple_result._Fields.values().length];
        try { getMultipleResultFields[THBaseService.getMultiple_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getMultipleResultFields[THBaseService.getMultiple_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getMultipleArgsFields = new int[THBaseService.getMultiple_args._Fields.values().length];
        try { getMultipleArgsFields[THBaseService.getMultiple_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getMultipleArgsFields[THBaseService.getMultiple_args._Fields.TGETS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        getResultFields = new int[THBaseService.get_result._Fields.values().length];
        try { getResultFields[THBaseService.get_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getResultFields[THBaseService.get_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        getArgsFields = new int[THBaseService.get_args._Fields.values().length];
        try { getArgsFields[THBaseService.get_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { getArgsFields[THBaseService.get_args._Fields.TGET.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        existsAllResultFields = new int[THBaseService.existsAll_result._Fields.values().length];
        try { existsAllResultFields[THBaseService.existsAll_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { existsAllResultFields[THBaseService.existsAll_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        existsAllArgsFields = new int[THBaseService.existsAll_args._Fields.values().length];
        try { existsAllArgsFields[THBaseService.existsAll_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { existsAllArgsFields[THBaseService.existsAll_args._Fields.TGETS.ordinal()] = 2; } catch (NoSuchFieldError e) { }

        // This last pair completes initialization. Class initialization runs this block once, and
        // any thread that reads the fields after initialization finishes sees the arrays filled as
        // written here.
        existsResultFields = new int[THBaseService.exists_result._Fields.values().length];
        try { existsResultFields[THBaseService.exists_result._Fields.SUCCESS.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { existsResultFields[THBaseService.exists_result._Fields.IO.ordinal()] = 2; } catch (NoSuchFieldError e) { }
        existsArgsFields = new int[THBaseService.exists_args._Fields.values().length];
        try { existsArgsFields[THBaseService.exists_args._Fields.TABLE.ordinal()] = 1; } catch (NoSuchFieldError e) { }
        try { existsArgsFields[THBaseService.exists_args._Fields.TGET.ordinal()] = 2; } catch (NoSuchFieldError e) { }
    }
}
