package ca.solbemex.joerg.blockchainWFMS.workflow;

import ca.solbemex.joerg.blockchainWFMS.PetriNet.ActivitySpec;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.PetriNet;
import ca.solbemex.joerg.blockchainWFMS.PetriNet.Transition;
import ca.solbemex.joerg.blockchainWFMS.chain.Transaction;
import ca.solbemex.joerg.blockchainWFMS.main.BlockChainUtils;
import ca.solbemex.joerg.blockchainWFMS.p2p.P2PNode;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.InstanceStateTransaction;
import ca.solbemex.joerg.blockchainWFMS.workflow.transactions.ModelDefinitionTransaction;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * The User interface that assists users with participating in a workflow.
 * These functions include viewing the local workflow models, local work items,
 * and local workflow case status. The UI also provides access to transactions that have
 * been created locally but are not yet confirmed. Users can perform
 * some actions, such as load or save workflow models, create new workflow instances,
 * or complete work items.
 *
 */
@SuppressWarnings("serial")
public class WorklistUI extends JFrame {
    private Worklist worklist;

    private DefaultTableModel worklistModel;
    private JTable worklistTable;
    private JButton workItemButton;

    private DefaultTableModel petriNetModel;
    private JTable petriNetTable;
    private JButton pnLoadButton;
    private JButton pnSaveButton;

    private DefaultTableModel caseModel;
    private JTable caseTable;
    private JButton caseButton;

    private HashMap<UUID,Transaction> pendingTransactions;

    private DefaultTableModel pendingTxModel;
    private JTable pendingTxTable;
    private P2PNode p2pnode;
    private JButton viewPendingButton;

    protected WorklistUI(P2PNode p2pnode) {
        super();
        this.p2pnode = p2pnode;
        this.worklist = new Worklist();
        this.pendingTransactions = new HashMap<UUID,Transaction>();
        // set up window
        this.setTitle("WorklistUI for host " + p2pnode.whoAmI().getHost() + " on port " + p2pnode.whoAmI().getPort().toString());
        // The window's close button does nothing. The frame stays open until code disposes of it.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize (600, 800);
        setMinimumSize(new Dimension(600,800));

        // set up program icon here
        try {
            // The icon is looked up relative to the package of BlockChainUtils.
            final URL u = BlockChainUtils.class.getResource("icons8-arbeitsablauf-80.png");
            final Image icon = ImageIO.read(u);
            this.setIconImage(icon);
        } catch (IOException e) {
            // icon is optional, ignore failure to load it
        }
        // Create the buttons
        workItemButton = new JButton("Start & Finish Work Item");
        workItemButton.addActionListener((e)->{
            int selection = worklistTable.getSelectedRow();
            if (selection != -1) {
                // Looks up the work item by the CaseID and Activity columns, indexes 1 and 2. This
                // depends on the column order set when worklistModel is built.
                ActivityInstance actInstance = worklist.get((String) worklistTable.getValueAt(selection, 1), (String) worklistTable.getValueAt(selection, 2));
                if (actInstance != null) {
                    // perform work item
                    Map<String, Serializable> outputs = doWorkItem(actInstance);
                    if (outputs != null) {
                        // new Transaction instead for updated state, fire new Petri Net and store
                        PetriNetInstance oldPNI = actInstance.getPNI();
                        PetriNetInstance newPNI = (PetriNetInstance) BlockChainUtils.deepCopy(oldPNI);
                        // Keep this order: the entry is pointed at the new instance and given its
                        // outputs before fire is called on that instance.
                        actInstance.setPNI(newPNI);
                        actInstance.setOutputValues(outputs);
                        newPNI.fire(actInstance.getTransition());
                        // broadcast new instance
                        Transaction t = new InstanceStateTransaction(newPNI);
                        t.setOriginator(p2pnode.whoAmI());
                        p2pnode.signTransaction(t);
                        // If add fails, the work item stays in both the worklist and the table, back on
                        // the case's instance before this try, so the user can select it and try again.
                        if (!p2pnode.addTransaction(t)) {
                            JOptionPane.showMessageDialog(this, "Transaction could not be validated.\nThere may be a pending conflicting transaction.\nYou may retry later.", "Transaction Error (Failure)", JOptionPane.ERROR_MESSAGE); // TODO: handle transaction failure
                            actInstance.setPNI(oldPNI);
                        } else {
                            // The engine may have shown the new state of the case already and rebuilt
                            // the case's rows; then this item and its row are gone.
                            if (worklist.get(actInstance.getCaseId().toString(), actInstance.getTransition().getName()) == actInstance) {
                                worklist.remove(actInstance);
                                // The selected view index is used as a model index. This holds only
                                // while the table has no sorter or filter, as set up below.
                                worklistModel.removeRow(selection);
                            }
                            addToPendingTransactions(t);
                        }
                    }
                }
            }
        });
        viewPendingButton = new JButton("View Pending Transaction");
        viewPendingButton.addActionListener((e)->{
            int selection = pendingTxTable.getSelectedRow();
            if (selection != -1) {
                // Column 0 holds the UUID as a string, as written by addToPendingTransactions. It
                // is parsed back to look up the map entry.
                String txUUID = (String) pendingTxTable.getValueAt(selection,  0);
                Transaction tx = pendingTransactions.get(UUID.fromString(txUUID));
                if (tx != null) {
                    viewPendingTransaction(tx);
                }
            }
        });
        caseButton = new JButton("Launch New Case");
        caseButton.addActionListener((e) -> {
            int selection = petriNetTable.getSelectedRow();
            if (selection != -1) {
                String pname = (String) petriNetTable.getValueAt(selection,0);
                if(pname != null) {
                    // Each launch gets a fresh random case ID. The net is looked up by the name in
                    // column 0 of the selected row.
                    PetriNetInstance newPNI = new PetriNetInstance(p2pnode.workflowEngine.getPetriNet(pname), UUID.randomUUID()); // generates new instance
                    Transaction t = new InstanceStateTransaction(newPNI);
                    t.setOriginator(p2pnode.whoAmI());
                    p2pnode.signTransaction(t);
                    if (!p2pnode.addTransaction(t)) {
                        JOptionPane.showMessageDialog(this, "Transaction could not be validated.\nThere may be a pending conflicting transaction.\nYou may retry later.", "Transaction Error (Failure)", JOptionPane.ERROR_MESSAGE); // TODO: handle transaction failure
                    } else {
                        addToPendingTransactions(t);
                    }
                }
            }
        });
        pnSaveButton = new JButton("Save Workflow Model");
        pnSaveButton.addActionListener((e) -> {
            int selection = petriNetTable.getSelectedRow();
            if (selection != -1) {
                String pname = (String) petriNetTable.getValueAt(selection,0);
                if(pname != null) {
                    JFileChooser fc = new JFileChooser();
                    fc.addChoosableFileFilter(new FileNameExtensionFilter("Blockchain WFMS specification (.bws)", "bws"));
                    if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        try {
                            // The path is used as chosen. No .bws extension is added when the user
                            // leaves it out.
                            String fname = fc.getSelectedFile().getCanonicalPath();
                            PetriNet pn = p2pnode.workflowEngine.getPetriNet(pname);
                            if (pn!= null) {
                                pn.writeToFile(fname);
                            }
                        } catch (IOException e1) {
                            System.err.println("Get canonical path failed when saving workflow model");
                        }
                    }
                }
            }
        });
        pnLoadButton = new JButton("Load & Define Workflow Model");
        pnLoadButton.addActionListener((e) -> {
            JFileChooser fc = new JFileChooser();
            javax.swing.filechooser.FileFilter ff = new FileNameExtensionFilter("Blockchain WFMS specification (.bws)", "bws");
            fc.addChoosableFileFilter(ff);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The full file name, extension included, becomes the model name. For example,
                // "order.bws" defines a net named "order.bws".
                String pname = fc.getSelectedFile().getName();
                PetriNet pn = new PetriNet(pname);
                try {
                    // When readFromFile returns false, nothing is broadcast and no message is
                    // shown.
                    if (pn.readFromFile(fc.getSelectedFile().getCanonicalPath())) {
                        // broadcast new model
                        Transaction t = new ModelDefinitionTransaction(pn);
                        t.setOriginator(p2pnode.whoAmI());
                        p2pnode.signTransaction(t);
                        if (!p2pnode.addTransaction(t)) {
                            JOptionPane.showMessageDialog(this, "Transaction could not be validated.\nThere may be a pending conflicting transaction.\nYou may retry later.", "Transaction Error (Failure)", JOptionPane.ERROR_MESSAGE); // TODO: handle transaction failure
                        } else {
                            addToPendingTransactions(t);
                        }
                    }
                } catch (IOException e1) {
                    System.err.println("Get canonical path failed when loading workflow model");
                }
            }
        });

        // create worklist table and table model
        worklistModel = new DefaultTableModel();
        worklistModel.addColumn("PetriNet");
        worklistModel.addColumn("CaseID");
        worklistModel.addColumn("Activity");
        worklistModel.addColumn("Resource");
        worklistTable = new JTable(worklistModel);
        // A null editor makes cells read-only. The cells then keep the strings written by this
        // class, which the (String) casts in the button handlers rely on.
        worklistTable.setDefaultEditor(Object.class, null);
        worklistTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane wlScroll = new JScrollPane(worklistTable);

        // create petri net instance table and table model
        caseModel = new DefaultTableModel();
        caseModel.addColumn("PetriNet");
        caseModel.addColumn("CaseID");
        caseModel.addColumn("Deadlocked");
        caseModel.addColumn("Ended");
        caseModel.addColumn("Enabled Transitions");
        caseTable = new JTable(caseModel);
        caseTable.setDefaultEditor(Object.class, null);
        caseTable.setRowSelectionAllowed(false);
        JScrollPane caseScroll = new JScrollPane(caseTable);

        // create petri net table and table model
        petriNetModel = new DefaultTableModel();
        petriNetModel.addColumn("Name");
        petriNetModel.addColumn("Transitions");
        petriNetModel.addColumn("Places");
        petriNetTable = new JTable(petriNetModel);
        petriNetTable.setDefaultEditor(Object.class, null);
        petriNetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane pnScroll = new JScrollPane(petriNetTable);

        // panel for pending transactions
        pendingTxModel = new DefaultTableModel();
        pendingTxModel.addColumn("Tx UUID");
        pendingTxModel.addColumn("Tx Type");
        pendingTxModel.addColumn("Description");

        pendingTxTable = new JTable(pendingTxModel);
        pendingTxTable.setDefaultEditor(Object.class, null);
        pendingTxTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane pendingTxScroll = new JScrollPane(pendingTxTable);

        // set up frame and layout
        Container pane = this.getContentPane();
        GridBagLayout gl = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        // This single constraints object is reused for every component. Fields not set again, such
        // as gridwidth and weightx, carry over to later rows.
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.BOTH;
        pane.setLayout(gl);
        // row 0
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        pane.add(pnLoadButton, gc);
        // row 0
        gc.gridx = 1;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        pane.add(pnSaveButton, gc);
        // row 1
        gc.gridx = 0;
        gc.gridy = 1;
        // Rows holding tables get weighty 2.0 and button rows get 0, so all spare height goes to
        // the tables.
        gc.weighty = 2.0;
        gc.gridwidth = 2;
        pane.add(pnScroll, gc);
        // row 2
        gc.gridx = 0;
        gc.gridy = 2;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.gridwidth = 2;
        pane.add(caseButton, gc);
        // row 3
        gc.gridx = 0;
        gc.gridy = 3;
        gc.weighty = 2.0;
        gc.gridwidth = 2;
        pane.add(caseScroll, gc);
        // row 4
        gc.gridx = 0;
        gc.gridy = 4;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.gridwidth = 2;
        pane.add(workItemButton, gc);
        // row 5
        gc.gridx = 0;
        gc.gridy = 5;
        gc.weighty = 2.0;
        gc.gridwidth = 2;
        pane.add(wlScroll, gc);
        // row 6
        gc.gridx = 0;
        gc.gridy = 6;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.gridwidth = 2;
        pane.add(new JLabel("Local Pending Workflow Actions"), gc);
        // row 7
        gc.gridy = 7;
        gc.weighty = 0.0;
        gc.gridwidth = 2;
        pane.add(viewPendingButton, gc);
        // row 8, pending transactions panel
        gc.gridy = 8;
        gc.weighty = 2.0;
        gc.gridwidth = 2;
        pane.add(pendingTxScroll, gc);
    }

    /**
     * Adds a transaction to the list of pending transactions.
     * This is the list of transactions for which the local user
     * initiated the transaction, but that have not yet been confirmed.
     * Transactions originating elsewhere are ignored. Pending transactions
     * can be viewed from this UI.
     * @param t the Transaction to be added to the list that is displayed in the UI
     */
    void addToPendingTransactions(Transaction t) {
        // Only transactions this node originated, matched on both host and port, are tracked.
        // Others fall through silently.
        if (t.getOriginator().getHost().equals(p2pnode.whoAmI().getHost()) &&
                t.getOriginator().getPort().equals(p2pnode.whoAmI().getPort())) {
            pendingTransactions.put(t.getID(), t);
            // The table is rebuilt from the map on every change. Its row order follows HashMap
            // iteration, not the order the transactions were added.
            pendingTxModel.setRowCount(0); // clear rows
            for(Transaction tx : pendingTransactions.values()) {
                Vector<String> newRow = new Vector<>();
                newRow.add(tx.getID().toString());
                newRow.add(tx.getClass().getSimpleName());
                newRow.add(tx.payload.toString());
                pendingTxModel.addRow(newRow);
            }
        }
    }

    /**
     * Removes a given Transaction from the list of pending transactions.
     * @param t the Transaction to be removed from the list
     */
    void removeFromPendingTransactions(Transaction t) {
        // The table is rebuilt only if the transaction was actually pending. Unknown IDs leave it
        // untouched.
        if(pendingTransactions.remove(t.getID()) != null) {
            pendingTxModel.setRowCount(0); // clear rows
            for(Transaction tx : pendingTransactions.values()) {
                Vector<String> newRow = new Vector<>();
                newRow.add(tx.getID().toString());
                newRow.add(tx.getClass().getSimpleName());
                newRow.add(tx.payload.toString());
                pendingTxModel.addRow(newRow);
            }
        }
    }

    /**
     * Removes the rows of a workflow case instance from the Worklist GUI model.
     * This does not remove the Worklist items from the Worklist, merely from the frontend.
     *
     * @param uuid the case ID whose work items are removed from the GUI
     */
    protected void removeCaseFromWorklistModel(String uuid) {
        // Walks backwards so that removing a row never shifts a row not yet visited. If rows 2 and
        // 3 both match, row 3 goes first and row 2 still sits at index 2.
        for (int i=worklistModel.getRowCount()-1; i>=0; i--) {
            if (worklistModel.getValueAt(i,1).equals(uuid)) {
                worklistModel.removeRow(i);
            }
        }
    }
    /**
     * Will add a local Work Item to the list of work items displayed in the GUI.
     *
     * @param activityInstance a local work item to be added to GUI
     */
    protected void addToWorklistModel(ActivityInstance activityInstance) {
        Vector<String> row = new Vector<>();
        row.add(activityInstance.getPNName());
        row.add(activityInstance.getCaseId().toString());
        row.add(activityInstance.getTransition().getName());
        row.add(activityInstance.getTransition().getActivity().getRole());
        worklistModel.addRow(row);
    }

    /**
     * Will remove a workflow model from the list of workflow models displayed in the GUI.
     * This does not remove the workflow model from the P2P Node's list of workflows, merely
     * from the frontend.
     *
     * @param pn the PetriNet to be removed from the GUI
     */
    protected void removeFromWorkflowModel(PetriNet pn) {
        String pnName = pn.getName();
        // Forward scan is safe here because the loop stops after the first match.
        for (int i = 0; i<petriNetModel.getRowCount(); i++) {
            if (petriNetModel.getValueAt(i,0).equals(pnName)) {
                petriNetModel.removeRow(i);
                break; // should only be one
            }
        }
    }

    /**
     * Will add a workflow model to the list displayed in the GUI.
     *
     * @param pn the PetriNet to be added to the GUI
     */
    protected void addToWorkflowModel(PetriNet pn) {
        Vector<String> row = new Vector<>();
        row.add(pn.getName());
        row.add(Integer.toString(pn.getTransitions().size()));
        row.add(Integer.toString(pn.getPlaces().size()));
        petriNetModel.addRow(row);
    }

    /**
     * Will add a workflow instance to the list displayed in the GUI. If one with the
     * same ID already exists, will replace it.
     * @param pni the PetriNetInstance
     */
    protected void addToOrUpdateCaseModel(PetriNetInstance pni) {
        String caseId = pni.getId().toString();
        // Removes at most the first row with this case ID. The new row is then appended, so an
        // updated case moves to the bottom of the table.
        for (int i = 0; i<caseModel.getRowCount(); i++) {
            if (caseModel.getValueAt(i,1).equals(caseId)) {
                caseModel.removeRow(i);
                break;
            }
        }
        Vector<String> row = new Vector<>();
        row.add(pni.getNet().getName());
        row.add(caseId);
        row.add(pni.isDeadlocked()?"Y":"N");
        row.add(pni.isDone()?"Y":"N");
        row.add(Integer.toString(pni.getEnabled().size()));
        caseModel.addRow(row);
    }

    /**
     * Clears only the displayed tables. The worklist and the pendingTransactions map keep their
     * contents, and the next addToPendingTransactions shows every pending entry again.
     */
    protected void resetModels() {
        worklistModel.setRowCount(0);
        petriNetModel.setRowCount(0);
        caseModel.setRowCount(0);
        pendingTxModel.setRowCount(0);
    }

    /**
     * Updates worklist in current Model on request from the local Workflow Engine.
     *
     * @param pni the Petri Net instance to be processed to update Worklist
     */
    void updateWorklist(PetriNetInstance pni) {
        // NOTE: only update worklist for this record based on new Petri Net instance
        this.worklist.removeCase(pni.getId().toString());
        // Clears every work item of this case before rebuilding them from the enabled transitions
        // of the new instance. Without this, items already shown would appear twice.
        removeCaseFromWorklistModel(pni.getId().toString());
        for (Transition transition : pni.getEnabled()) {
            ActivitySpec activity = transition.getActivity();
            // Only transitions whose activity names this node, matched on both host and port,
            // become local work. Other enabled transitions are ignored here.
            if (activity.getHost().equals(p2pnode.whoAmI().getHost()) &&
                    activity.getPort().equals(p2pnode.whoAmI().getPort())) {
                ActivityInstance actInstance = new ActivityInstance(pni, transition);
                // If an exec class and method are given, the local machine does the work item without user interaction
                if (activity.getExecClass().length() == 0 || activity.getExecMethod().length() == 0 ) {
                    this.worklist.put(actInstance);
                    addToWorklistModel(actInstance);
                } else {
                    Map<String, Serializable> outputs = actInstance.callExecute();   // TODO: does not do exception handling...
                    // A null result means nothing is fired or broadcast. No worklist entry is made
                    // for this transition either.
                    if (outputs != null) {
                        // new Transaction instead for updated state, fire new Petri Net and store
                        PetriNetInstance newPNI = (PetriNetInstance) BlockChainUtils.deepCopy(actInstance.getPNI());
                        actInstance.setPNI(newPNI);
                        actInstance.setOutputValues(outputs);
                        newPNI.fire(actInstance.getTransition());
                        // broadcast new instance
                        Transaction t = new InstanceStateTransaction(newPNI);
                        t.setOriginator(p2pnode.whoAmI());
                        p2pnode.signTransaction(t);
                        if (!p2pnode.addTransaction(t)) {
                            System.err.println("Automatic transition transaction could not be validated.\nThere may be a pending conflicting transaction.\nYou may retry later.");
                            // TODO: handle transaction failure
                        } else {
                            addToPendingTransactions(t);
                        }
                    }
                }
            }
        }
        // The case row is refreshed for every call, whether or not any local work item was found.
        addToOrUpdateCaseModel(pni);
    }

    void updatePetriNetList(PetriNet pn) {
        // Remove then add, so a model defined again under the same name replaces its row, which
        // moves to the bottom.
        removeFromWorkflowModel(pn);
        addToWorkflowModel(pn);
    }

    /**
     * Shows the inputs and outputs of a work item in a modal dialog. Returns null if the dialog is
     * cancelled or closed. On OK it returns one entry per output variable, whose value may be
     * null.
     */
    private HashMap<String, Serializable> doWorkItem(ActivityInstance activityInstance) {
        HashMap<String, Serializable> outputs = new HashMap<String, Serializable>();

        // do UI stuff
        JPanel panel = new JPanel();
        GridBagLayout gl = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.BOTH;
        panel.setLayout(gl);
        int y = 0;
        // Inputs that are also outputs are skipped here. They appear once, in the editable section
        // below, filled with their input value.
        for (Map.Entry<String, Serializable> e : activityInstance.getInputValues().entrySet()) {
            // inputs that are not also outputs are read only
            if (!activityInstance.getOutputVariables().contains(e.getKey())) {
                gc.gridx = 0;
                gc.gridy = y;
                // The label shows the variable's type as declared in the net's variables map.
                panel.add(new Label(e.getKey() + "(" + activityInstance.getPNI().getNet().getVariables().get(e.getKey()) + ")"), gc);
                gc.gridx = 1;
                gc.gridy = y;
                TextField tf;
                if (e.getValue() != null) {
                    tf = new TextField(e.getValue().toString(), 20);
                } else {
                    System.err.println("Warning: Empty input " + e.getKey() + " in activity instance for " + activityInstance.getTransition().getName() + " in net instance ID " + activityInstance.getCaseId());
                    tf = new TextField(20);
                }
                tf.setEditable(false);
                panel.add(tf, gc);
                y++;
            }
        }
        // now add editable on the output variables
        HashMap<String, TextField> fields = new HashMap<>();
        for (String e : activityInstance.getOutputVariables()) {
            gc.gridx = 0;
            gc.gridy = y;
            panel.add(new Label(e + "(" + activityInstance.getPNI().getNet().getVariables().get(e) + ")"), gc);
            gc.gridx = 1;
            gc.gridy = y;
            TextField field = new TextField(20);
            field.setEditable(true);
            // If output variable was also an input, we will fill the input value
            if (activityInstance.getInputValues().keySet().contains(e) && activityInstance.getInputValues().get(e) != null) {
                field.setText(activityInstance.getInputValues().get(e).toString());
            }
            panel.add(field, gc);
            fields.put(e, field);
            y++;
        }


        // display dialog
        int result = JOptionPane.showConfirmDialog(this, panel, "doWorkItem: " + activityInstance.getTransition().getName() + " for case " + activityInstance.getCaseId() + " for Workflow " + activityInstance.getPNName(), JOptionPane.OK_CANCEL_OPTION);

        // process result
        if (result == JOptionPane.OK_OPTION) {
            for (Map.Entry<String, TextField> e : fields.entrySet()) {
                String varName = e.getKey();
                Serializable newValue = null;
                Class type = activityInstance.getPNI().getNet().getVariables().get(varName);
                // Numeric types fall back to zero when the text does not parse. For Integer, both
                // "12a" and an empty field give 0.
                if (type == Integer.class) {
                    try {
                        newValue = Integer.valueOf(fields.get(varName).getText());
                    } catch (NumberFormatException ex) {
                        newValue = Integer.valueOf(0);
                    }
                }
                if (type == String.class) {
                    newValue = fields.get(varName).getText();
                }
                if (type == Long.class) {
                    try {
                        newValue = Long.valueOf(fields.get(varName).getText());
                    } catch (NumberFormatException ex) {
                        newValue = Long.valueOf(0);
                    }
                }
                if (type == Float.class) {
                    try {
                        newValue = Float.valueOf(fields.get(varName).getText());
                    } catch (NumberFormatException ex) {
                        newValue = Float.valueOf(0);
                    }
                }
                if (type == Double.class) {
                    try {
                        newValue = Double.valueOf(fields.get(varName).getText());
                    } catch (NumberFormatException ex) {
                        newValue = Double.valueOf(0);
                    }
                }
                if (type == Short.class) {
                    try {
                        newValue = Short.valueOf(fields.get(varName).getText());
                    } catch (NumberFormatException ex) {
                        newValue = Short.valueOf((short) 0);
                    }
                }
                // Boolean.valueOf yields true only for "true" in any letter case. "yes", "1" or an
                // empty field give false.
                if (type == Boolean.class) {
                    newValue = Boolean.valueOf(fields.get(varName).getText());
                }
                // A variable whose declared type matches none of the branches above is still put
                // into outputs, with null as its value.
                if (newValue == null) {
                    System.err.println("Unrecognized type or invalid conversion in doWorkItem"); // TODO Better error handling mechanism
                }
                outputs.put(varName, newValue);
            }
        }
        // null indicates no action - skip this step
        if (result == JOptionPane.OK_OPTION) {
            return outputs;
        } else {
            return null;
        }
    }

    private void viewPendingTransaction(Transaction tx) {
        JPanel panel = new JPanel();
        // Only InstanceStateTransaction gets an outputs panel. Its payload is cast to
        // PetriNetInstance here.
        if (tx instanceof InstanceStateTransaction) {
            panel.setLayout(new GridLayout(3,1));
            PetriNetInstance pni = (PetriNetInstance) tx.payload;
            JPanel outputPanel = new JPanel();
            outputPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Outputs"));
            GridBagLayout glOutput = new GridBagLayout();
            GridBagConstraints gcOutput = new GridBagConstraints();
            gcOutput.anchor = GridBagConstraints.WEST;
            gcOutput.fill = GridBagConstraints.BOTH;
            outputPanel.setLayout(glOutput);
            panel.add(outputPanel);
            int y = 0;
            // Lists every value held by the instance, not only the outputs of the step that
            // created it.
            for (Map.Entry<String,Serializable> e : pni.getValues().entrySet()) {
                gcOutput.gridx = 0;
                gcOutput.gridy = y;
                outputPanel.add(new Label(e.getKey()), gcOutput);
                gcOutput.gridx = 1;
                gcOutput.gridy = y;
                TextField field;
                if (e.getValue() != null) {
                    field = new TextField(e.getValue().toString(), 20);
                } else {
                    field = new TextField(20);
                }
                field.setEditable(false);
                outputPanel.add(field, gcOutput);
                y++;
            }
        } else {
            panel.setLayout(new GridLayout(1,1));
        }
        JPanel metaPanel = new JPanel();
        metaPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Transaction Info"));
        GridBagLayout glMeta = new GridBagLayout();
        GridBagConstraints gcMeta = new GridBagConstraints();
        gcMeta.anchor = GridBagConstraints.WEST;
        gcMeta.fill = GridBagConstraints.BOTH;
        metaPanel.setLayout(glMeta);
        panel.add(metaPanel);
        gcMeta.gridx = 0;
        gcMeta.gridy = 0;
        metaPanel.add(new Label("Transaction Type"), gcMeta);
        gcMeta.gridx = 1;
        metaPanel.add(new Label(tx.getClass().getSimpleName()), gcMeta);
        gcMeta.gridx = 0;
        gcMeta.gridy = 1;
        metaPanel.add(new Label("Originator"), gcMeta);
        gcMeta.gridx = 1;
        metaPanel.add(new Label(tx.getOriginator().toString()), gcMeta);
        gcMeta.gridx = 0;
        gcMeta.gridy = 2;
        metaPanel.add(new Label("UUID"), gcMeta);
        gcMeta.gridx = 1;
        metaPanel.add(new Label(tx.getID().toString()), gcMeta);
        gcMeta.gridx = 0;
        gcMeta.gridy = 3;
        metaPanel.add(new Label("Summary"), gcMeta);
        gcMeta.gridx = 1;
        // The summary shows the payload's toString, the same text as the Description column of the
        // pending table.
        metaPanel.add(new Label(tx.payload.toString()), gcMeta);
        JOptionPane.showMessageDialog(this, panel, "viewTransaction", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public String toString() {
        // The text of this frame is the text of its worklist.
        return this.worklist.toString();
    }



}
