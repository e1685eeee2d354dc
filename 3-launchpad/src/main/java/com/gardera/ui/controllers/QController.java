/*
 * Keeps a queue of items in the queue FlowPane, each an AnchorPane holding a check box with the id
 * checkbox; remove drops every checked item, using getSelectedNodes to find them.
 */
package com.gardera.ui.controllers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

public class QController implements Initializable {

	@FXML
	FlowPane queue;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	/* Select all nodes in the queue that have
	 * been checked */
	protected List<Node> getSelectedNodes(){
		ObservableList<Node> list = queue.getChildren();
		List<Node> lnodes = new ArrayList<Node>();
		
		for(int i=0;i < list.size(); i++){
			// Every child must be an AnchorPane with a #checkbox inside it, or the cast or the
			// isSelected call throws.
			AnchorPane pane = (AnchorPane)list.get(i);
			CheckBox checkbox = (CheckBox) pane.lookup("#checkbox");
			if(checkbox.isSelected()){
				lnodes.add(pane);
			}
		}
		return lnodes;
	}
	

	/* Remove the checked items from the queue */
	public void remove(InputEvent event){
		
		ObservableList<Node> list = queue.getChildren();
		// The checked items are gathered into a separate list first, so the removal does not
		// change the list while it is being scanned.
		List<Node> rm = getSelectedNodes();
		
		for(int i=0;i < rm.size(); i++){
			list.remove(rm.get(i));
		}
		
		if(list.size() == 0){
		}
	}

	public void grid(InputEvent event){
		
	}
	
	public void list(InputEvent event){
		
	}
	

}
