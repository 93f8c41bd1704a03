package org.hw.sml.manager.support.db.driver.mapper.model;

import java.util.List;

public class TableModel {
	private String name;
	private String nameCn;
	private boolean partition;
	private List<ColumnModel> columnModels;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameCn() {
		return nameCn;
	}

	public void setNameCn(String nameCn) {
		this.nameCn = nameCn;
	}

	public boolean isPartition() {
		return partition;
	}

	public void setPartition(boolean partition) {
		this.partition = partition;
	}

	public List<ColumnModel> getColumnModels() {
		return columnModels;
	}

	public void setColumnModels(List<ColumnModel> columnModels) {
		this.columnModels = columnModels;
	}
}
